package dalnerio.news.jstl;

import java.io.Reader;
import java.io.StringReader;

import freemarker.cache.TemplateLoader;

/**
 * A freemarker TemplateLoader over one template text: whatever name is asked for
 * (cfg.getTemplate("")), it is this text.
 */
public class StringTemplateLoader implements TemplateLoader {

	private final String template;

	private final long lastModified = System.currentTimeMillis();

	public StringTemplateLoader(String template) {
		this.template = template == null ? "" : template;
	}

	public Object findTemplateSource(String name) {
		return template;
	}

	public long getLastModified(Object templateSource) {
		return lastModified;
	}

	public Reader getReader(Object templateSource, String encoding) {
		return new StringReader((String) templateSource);
	}

	public void closeTemplateSource(Object templateSource) {
	}
}
