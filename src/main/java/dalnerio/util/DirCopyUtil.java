/*
 * Copies files and directory trees with java.nio Files.copy. The public overloads fill in name and
 * overwrite (overwrite defaults to true) and hand off to the four-argument copy, which chooses the
 * target path. That method calls copyDir for a directory, which recreates the tree recursively, or
 * copyFile for a single file.
 */
package dalnerio.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * 复制文件或目录。
 * copy(文件, 目标)：目标是已有目录时复制到该目录下同名文件，否则复制为目标文件。
 * copy(目录, 目标目录[, 名称])：复制为 目标目录/名称（名称为空时用源目录名），含全部下级。
 * overwrite 为 false 时已有的文件不覆盖；不带该参数时覆盖。
 */
public class DirCopyUtil {

	public static void copy(File src, File dest) throws IOException {
		copy(src, dest, null, true);
	}

	public static void copy(File src, File dest, boolean overwrite) throws IOException {
		copy(src, dest, null, overwrite);
	}

	public static void copy(File src, File dest, String name) throws IOException {
		copy(src, dest, name, true);
	}

	public static void copy(File src, File dest, String name, boolean overwrite) throws IOException {
		// A missing source throws IOException with its path before anything is created.
		if (!src.exists())
			throw new IOException(src.getPath() + " 不存在");
		File target;
		if (src.isDirectory()) {
			// A directory always lands inside dest: copy(dir "a", dest "b", "c") creates b/c, and
			// with no name it creates b/a.
			target = new File(dest, name == null || name.length() == 0 ? src.getName() : name);
			copyDir(src, target, overwrite);
			return;
		}
		// For a file, a given name wins. Otherwise an existing directory dest receives a file of
		// the source's name, and any other dest is itself the target file.
		if (name != null && name.length() > 0)
			target = new File(dest, name);
		else if (dest.isDirectory())
			target = new File(dest, src.getName());
		else
			target = dest;
		copyFile(src, target, overwrite);
	}

	private static void copyDir(File src, File target, boolean overwrite) throws IOException {
		// Target directories are created as needed; an existing directory is merged into rather
		// than replaced.
		if (!target.exists() && !target.mkdirs())
			throw new IOException("无法建立目录 " + target.getPath());
		File[] fs = src.listFiles();
		// When the source directory cannot be listed, the target is created but left empty,
		// without an error.
		if (fs == null)
			return;
		for (int i = 0; i < fs.length; i++) {
			File t = new File(target, fs[i].getName());
			if (fs[i].isDirectory())
				copyDir(fs[i], t, overwrite);
			else
				copyFile(fs[i], t, overwrite);
		}
	}

	private static void copyFile(File src, File target, boolean overwrite) throws IOException {
		// With overwrite false an existing target is skipped silently. REPLACE_EXISTING below
		// therefore only takes effect when overwriting is allowed.
		if (target.exists() && !overwrite)
			return;
		File p = target.getAbsoluteFile().getParentFile();
		if (p != null && !p.exists())
			p.mkdirs();
		// COPY_ATTRIBUTES also carries over file attributes such as the modification time.
		Files.copy(src.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING,
				StandardCopyOption.COPY_ATTRIBUTES);
	}
}
