/*
 * Runs MeCab once on a fixed Japanese sentence, prints the tagger version, the lattice dump and
 * each node's surface and feature, then destroys the lattice and tagger.
 */
package zephyr.kenkyusha.readers3;

import net.moraleboost.mecab.Lattice;
import net.moraleboost.mecab.Node;
import net.moraleboost.mecab.impl.StandardTagger;

public class MeCabTest {
    
    public static void main(String[] args) throws Exception {
        StandardTagger tagger = new StandardTagger("");
        System.out.println("MeCab version " + tagger.version());
        
        Lattice lattice = tagger.createLattice();

        String text = "本日は晴天なり。";
        lattice.setSentence(text);
        tagger.parse(lattice);
        
        System.out.println(lattice.toString());
        
        // Walks from the begin node through next, so the begin and end nodes are printed too.
        for (Node node = lattice.bosNode(); node != null; node = node.next()) {
            String surface = node.surface();
            String feature = node.feature();
            System.out.println("\"" + surface + "\"" + "\t" + feature);
        }
        
        lattice.destroy();
        tagger.destroy();
    }
}
