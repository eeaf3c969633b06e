package app.file;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class ParamUtilTest {

	@Test
	public void splitsSlideListsAndOptionsKeepingQuotedPartsTogether() {
		assertArrayEquals(new String[] {"a.tif", "b.png[2]", "c.gif"},
				ParamUtil.retrieveParameters("a.tif;b.png[2];c.gif", ';'));
		// Quotes keep a part with spaces together and are removed from it.
		assertArrayEquals(new String[] {"-SAVE", "-PAGE2 -FW", "-I"},
				ParamUtil.retrieveParameters("-SAVE \"-PAGE2 -FW\" -I"));
		// Empty input gives one empty part, not an empty array.
		assertArrayEquals(new String[] {""}, ParamUtil.retrieveParameters(""));
	}

	@Test
	public void quotedPartsSideBySideOrLeftOpen() {
		assertArrayEquals(new String[] {"-SAVE", "-PAGE2 -FW", "-I"},
				ParamUtil.retrieveParameters("\"-SAVE\" \"-PAGE2 -FW\" -I"));
		// A quote left open runs to the end of the input.
		assertArrayEquals(new String[] {"-SAVE", "-PAGE2 -FW"},
				ParamUtil.retrieveParameters("-SAVE \"-PAGE2 -FW"));
	}
}
