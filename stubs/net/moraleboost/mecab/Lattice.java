// Stand-in for the MeCab Java binding's Lattice (net.moraleboost.mecab), which no registry here
// serves: holds a sentence and, once impl.StandardTagger has parsed it, its nodes from BOS to EOS.
package net.moraleboost.mecab;

import java.util.List;

public class Lattice {

    public static final String BOS_EOS_FEATURE = "BOS/EOS,*,*,*,*,*,*,*,*";

    private String sentence = "";
    private Node bos;

    public void setSentence(String sentence) {
        this.sentence = sentence;
        bos = null;
    }

    public String sentence() {
        return sentence;
    }

    /** Links BOS, the given morphemes and EOS into the node chain. */
    public void setNodes(List<Node> morphemes) {
        bos = new Node("", BOS_EOS_FEATURE);
        Node last = bos;
        for (Node n : morphemes) {
            last.next = n;
            last = n;
        }
        last.next = new Node("", BOS_EOS_FEATURE);
    }

    /** The BOS node of the last parse; null before the sentence is parsed. */
    public Node bosNode() {
        return bos;
    }

    public void destroy() {
        bos = null;
    }

    /** MeCab's output form: a "surface TAB feature" line per morpheme, then "EOS". */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Node n = bos == null ? null : bos.next(); n != null && n.next() != null; n = n.next()) {
            sb.append(n.surface()).append('\t').append(n.feature()).append('\n');
        }
        return sb.append("EOS\n").toString();
    }
}
