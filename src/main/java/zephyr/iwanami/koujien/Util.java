/*
 * Splits a headword into a reading (kana) and a written form (hyoki), setting whichever part is
 * absent to null.
 */
package zephyr.iwanami.koujien;

public class Util {
   public static class Lemma {
      final public String kana;
      final public String hyoki;

      public Lemma(String lemma) {
         int idx = lemma.indexOf('【');
         // A bracket at index 0 falls through to the later branches. For "かな【仮名】", kana is "かな"
         // and hyoki is "仮名", because the last character is dropped as the closing bracket.
         if (idx > 0) {
            kana = lemma.substring(0, idx);
            hyoki = lemma.substring(idx + 1, lemma.length() - 1);
         } else if (lemma.startsWith("○")) {
            kana = null;
            hyoki = lemma;
         } else {
            kana = lemma;
            hyoki = null;
         }
      }
   }
}
