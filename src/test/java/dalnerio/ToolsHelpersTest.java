/*
 * Checks helpers that run without the application server: a cryptor that writes its output as
 * comma-separated decimal byte values and reads them back, a zip and unzip round trip of a folder
 * tree, and the letter names of spreadsheet columns.
 */
package dalnerio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import dalnerio.encrypt.CryptorLocator;
import dalnerio.encrypt.ICryptor;
import dalnerio.jni.WiseExcel;
import dalnerio.util.DirZip;
import dalnerio.util.FF;

/** Helpers of the part that need no server: the Blowfish cryptor, folder zips, Excel column names. */
public class ToolsHelpersTest {

	@Test
	public void blowfishCryptorGivesDecimalBytesAndReadsThemBack() {
		ICryptor c = new CryptorLocator().getCryptor("any");
		byte[] plain = "合同 No.7".getBytes(java.nio.charset.StandardCharsets.UTF_8);
		String coded = new String(c.encrypt(plain));
		assertTrue(coded, coded.matches("-?\\d+(,-?\\d+)*"));
		// Each decimal stands for one byte, so the count must be a multiple of the 8-byte block;
		// the plain text is 11 UTF-8 bytes (two 3-byte characters, a space and four ASCII ones),
		// so the coded list must hold at least 16 numbers.
		assertEquals(0, coded.split(",").length % 8); // whole Blowfish blocks
		assertArrayEquals(plain, c.decrypt(coded.getBytes()));
	}

	@Test
	public void folderZippedAndUnzippedKeepsItsTree() throws Exception {
		File root = new File("target/zip-test");
		// Clears the tree a previous run left, so the unzip checks cannot pass on stale files.
		FF.DelTree(root.getPath());
		File src = new File(root, "docs");
		new File(src, "sub").mkdirs();
		Files.write(new File(src, "a.txt").toPath(), "alpha".getBytes());
		Files.write(new File(src, "sub/b.txt").toPath(), "beta".getBytes());
		DirZip.zip(root + "/docs.zip", src.getPath());
		DirZip.unzip(root + "/docs.zip", root + "/out");
		// The files land under out/docs, so the zip entries keep the zipped folder's own name as
		// their first path part.
		assertEquals("alpha", new String(Files.readAllBytes(new File(root, "out/docs/a.txt").toPath())));
		assertEquals("beta", new String(Files.readAllBytes(new File(root, "out/docs/sub/b.txt").toPath())));
	}

	@Test
	public void excelColumnNamesRunFromAToZThenTwoLetters() {
		assertEquals("A|Z|AA|AZ|BA|IV", WiseExcel.ColumnHeadName(1) + "|" + WiseExcel.ColumnHeadName(26) + "|"
				+ WiseExcel.ColumnHeadName(27) + "|" + WiseExcel.ColumnHeadName(52) + "|" + WiseExcel.ColumnHeadName(53) + "|"
				+ WiseExcel.ColumnHeadName(256));
	}
}
