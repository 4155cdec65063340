// Stand-in for the MeCab Java binding's Node (net.moraleboost.mecab), which no registry here
// serves: one morpheme of a parsed Lattice, as made by impl.StandardTagger.
package net.moraleboost.mecab;

public class Node {

    private final String surface;
    private final String feature;
    Node next;

    public Node(String surface, String feature) {
        this.surface = surface;
        this.feature = feature;
    }

    /** The following node; null after the EOS node. */
    public Node next() {
        return next;
    }

    public String surface() {
        return surface;
    }

    /** The IPADIC feature CSV, e.g. "名詞,副詞可能,*,*,*,*,本日,ホンジツ,ホンジツ". */
    public String feature() {
        return feature;
    }
}
