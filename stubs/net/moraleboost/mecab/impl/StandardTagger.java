// Stand-in for the MeCab Java binding's StandardTagger (net.moraleboost.mecab.impl), which needs
// the native MeCab library and is served by no registry here. The analysis itself is handed to
// Kuromoji with its bundled IPADIC, so features come in MeCab's IPADIC form.
package net.moraleboost.mecab.impl;

import java.util.ArrayList;
import java.util.List;

import com.atilika.kuromoji.ipadic.Token;
import com.atilika.kuromoji.ipadic.Tokenizer;

import net.moraleboost.mecab.Lattice;
import net.moraleboost.mecab.Node;

public class StandardTagger {

    private Tokenizer tokenizer;

    /** The argument (MeCab's option string) is not used: the dictionary is Kuromoji's IPADIC. */
    public StandardTagger(String arg) {
        tokenizer = new Tokenizer();
    }

    public String version() {
        return "kuromoji-ipadic 0.9.0";
    }

    public Lattice createLattice() {
        return new Lattice();
    }

    public boolean parse(Lattice lattice) {
        List<Node> nodes = new ArrayList<Node>();
        for (Token t : tokenizer.tokenize(lattice.sentence())) {
            nodes.add(new Node(t.getSurface(), t.getAllFeatures()));
        }
        lattice.setNodes(nodes);
        return true;
    }

    public void destroy() {
        tokenizer = null;
    }
}
