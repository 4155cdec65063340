/*
 * Runs MakeBodyHtml and SedBodyHtml as separate programs through MainRunner in a temporary working
 * directory that workDir fills with the stylesheet, DTDs, a PDF index and two SJIS item pages, one
 * well-formed and one not. Each test calls workDir first, because the programs read these files by
 * relative path. The last test chains the tools through their byte output: MakeBodyHtml, then
 * XalanTransformer with items2html.xsl, then SedBodyHtml reading the result on standard input.
 */
package zephyr.obunsha.royalfrjp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zephyr.MainRunner;
import zephyr.MainRunner.Result;
import zephyr.util.XalanTransformer;

public class RoyalfrjpTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The entry the tests expect for a-00001.htm: the page is reduced to its body, the verb table
	 * code from the _head file is added as a conju element, and the ref span gains a jpgref.
	 * Entities such as &eacute; are still undecoded at this stage.
	 */
	private static final String ENTRY = "<dt id=\"A-00001\">abaisser</dt><conju>A0012</conju><body onLoad=\"init('A-00001')\">"
			+ "<table><tr><td><a name=\"page_top\"><span class=\"midasi\">abaisser</span></a></td></tr>"
			+ "<tr><td><span class=\"yakugo\">下げる</span> <span class=\"jump\" onClick=\"jump('B-00002','001')\">voir</span> &eacute;t&eacute;</td></tr>"
			+ "<tr><td><span class=\"ref\" onClick=\"openNewWin('../../pdf/app.pdf','APPENDIX')\">p.12 tableau <jpgref id=\"appendice-12\"/></span></td></tr>"
			+ "</table></body>";

	/** items2html.xsl, the dtd folder, pdfindex.txt and item pages a/a-00001.htm (valid) and a-00002.htm (not). */
	private File workDir() throws Exception {
		File dir = tmp.getRoot();
		// The source path is relative, so it resolves against the JVM's working directory; the
		// tests must run from the project root.
		for (String name : new String[] { "items2html.xsl", "dtd/Dummy.dtd", "dtd/ISOCommon.dtd" }) {
			File to = new File(dir, name);
			// Files.copy does not create parent folders, so dtd/ has to exist before the two DTDs
			// are copied.
			to.getParentFile().mkdirs();
			Files.copy(new File("src/main/files/royalfrjp", name).toPath(), to.toPath());
		}
		// With this index in place, the tests expect a ref span reading p.12 to gain jpgref id
		// appendice-12.
		MainRunner.write(dir, "pdfindex.txt", "*appendice-\tAppendice\nTableaux\n\tverbes\t12\n");
		MainRunner.write(dir, "pages/a/a-00001.htm", "<html><head><title>x</title></head>\n"
				+ "<body onLoad=\"init('A-00001')\">\n"
				+ "<table><tr><td><a name=\"page_top\"><span class=\"midasi\">abaisser</span></a></td></tr>\n"
				+ "<tr><td><span class=\"yakugo\">下げる</span> <span class=\"jump\" onClick=\"jump('B-00002','001')\">voir</span> &eacute;t&eacute;</td></tr>\n"
				+ "<tr><td><span class=\"ref\" onClick=\"openNewWin('../../pdf/app.pdf','APPENDIX')\">p.12 tableau</span></td></tr></table>\n"
				+ "</body>\n</html>\n", MainRunner.SJIS);
		// Its openVerbTable('A0012') argument reappears as the conju element in ENTRY.
		MainRunner.write(dir, "pages/a/a-00001_head.htm", "<input type=\"button\" value=\"活用表\"  onClick=\"openVerbTable('A0012')\">\n",
				MainRunner.SJIS);
		// The unclosed <b> makes this page ill-formed, so it must end up in erritems.txt and not
		// in the output.
		MainRunner.write(dir, "pages/a/a-00002.htm", "<html>\n<body onLoad=\"init('A-00002')\">\n"
				+ "<table><tr><td><span class=\"midasi\">abattre</span><b></td></tr></table>\n</body>\n</html>\n", MainRunner.SJIS);
		return dir;
	}

	@Test
	public void makeBodyHtmlKeepsValidEntriesWithTheirEntities() throws Exception {
		File dir = workDir();
		Result r = MainRunner.run(dir, MakeBodyHtml.class, "pages/a");
		// The DOCTYPE points to dtd/Dummy.dtd, which is why workDir copies the dtd folder.
		assertTrue(r.out().startsWith("<?xml version=\"1.0\"?>\n<!DOCTYPE Dummy PUBLIC \"Dummy\" \"dtd/Dummy.dtd\" [\n"));
		assertTrue(r.out(), r.out().endsWith("<royal>\n" + ENTRY + "\n\n</royal>\n"));
		String err = MainRunner.read(new File(dir, "erritems.txt"));
		// The rejected entry is logged after a line of equals signs, headed by its own dt line.
		assertTrue(err, err.startsWith("===========================\n<dt id=\"A-00002\">abattre</dt>"));
	}

	@Test
	public void makeBodyHtmlConvertsAnInlinePhoneticSpanBeforeAHatuonSpanAndPageRefsBeforeATag() throws Exception {
		File dir = workDir();
		// The $ characters inside the phonetic_inLine and hatuon spans are expected to become
		// U+0254 in the output.
		MainRunner.write(dir, "pages/b/b-00001.htm", "<html>\n<body onLoad=\"init('B-00001')\">\n"
				+ "<table><tr><td><a name=\"page_top\"><span class=\"midasi\">bas</span></a></td></tr>\n"
				+ "<tr><td><span class=\"yakugo\">低い</span> cf. <span class=\"phonetic_inLine\">$r</span> <span class=\"hatuon\">b$</span></td></tr>\n"
				+ "<tr><td><span class=\"ref\" onClick=\"openNewWin('../../pdf/app.pdf','APPENDIX')\">p.12</span></td></tr></table>\n"
				+ "</body>\n</html>\n", MainRunner.SJIS);
		String out = MainRunner.run(dir, MakeBodyHtml.class, "pages/b").out();
		assertTrue(out, out.contains("<span class=\"phonetic_inLine\">\u0254r</span> <span class=\"hatuon\">b\u0254</span>"));
		assertTrue(out, out.contains(">p.12 <jpgref id=\"appendice-12\"/></span>"));
	}

	@Test
	public void makeBodyHtmlThroughItems2htmlToSedBodyHtml() throws Exception {
		File dir = workDir();
		// The raw bytes (the out field), not the decoded string, are written, so the file keeps
		// the encoding MakeBodyHtml produced.
		Files.write(new File(dir, "royal.xml").toPath(), MainRunner.run(dir, MakeBodyHtml.class, "pages/a").out);
		Result xsl = MainRunner.run(dir, XalanTransformer.class, "items2html.xsl", "royal.xml");
		// The stylesheet result is passed as standard input, with no extra JVM options.
		Result r = MainRunner.run(dir, xsl.out, List.of(), SedBodyHtml.class);
		// Expected after both steps: a key whose title pairs the yakugo text with the headword, a
		// jump span turned into a link to #B-00002, spans turned into elements, and é written out
		// as a character.
		assertEquals("<royal>\n<dt id=\"A-00001\">abaisser</dt><key type=\"表記\" title=\"下げる - abaisser\">下げる</key><conju>A0012</conju>"
				+ "<dd><p><a name=\"page_top\"><midasi>abaisser</midasi></a></p><p>下げる <a href=\"#B-00002\">voir</a> été</p>"
				+ "<p><ref onClick=\"openNewWin('../../pdf/app.pdf','APPENDIX')\">p.12 tableau <jpgref id=\"appendice-12\"/></ref></p></dd>\n"
				+ "\n</royal>\n", r.out());
	}
}
