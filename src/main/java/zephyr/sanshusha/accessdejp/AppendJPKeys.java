/*
 * Command-line tool that runs the inherited appendKeys on its arguments, removing the bracketed
 * label at the start of each paragraph before the inherited plain-text conversion.
 */
package zephyr.sanshusha.accessdejp;

import java.util.regex.Pattern;

import zephyr.util.ZephyrUtil;

public class AppendJPKeys extends zephyr.util.AppendJPKeys {
  /**
   * Non-greedy, so the match stops at the first ']': "<p>[a]b]c" becomes "<p>b]c".
   */
  private static final String DD_REGEXP = "<p>\\[.+?\\]";
  private static final Pattern DD =  Pattern.compile(DD_REGEXP);

  @Override
  protected String makePlainText(String line) {
    // The leading "[...]" label of each paragraph is dropped, so the label is not indexed.
	return super.makePlainText(DD.matcher(line).replaceAll("<p>"));
  }

  public static void main(String[] args) {
    // With fewer than two arguments, usage is printed and nothing runs.
    if(args.length < 2){
      System.err.println("Usage: java AppendJPKeys body-dejp.html [表記|条件]");
   	  return;
    }
    ZephyrUtil.setUTF8Ouput();
    AppendJPKeys obj = new AppendJPKeys();
    try {
      obj.appendKeys(args);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
