/*
 * Holds the layers in a Vector with index-checked access, and sortLayers reorders that Vector in
 * place by each layer's getOrder value, ascending.
 */
package layer;

import android.util.Log;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class LayerList {
    public Vector<Layer> layers = new Vector<Layer>();

    public Layer getLayer(int nIndex) {
        // Out-of-range indices return null after a debug log rather than throwing, so callers must
        // expect null.
        if (layers.size() <= nIndex || nIndex < 0) {
            Log.d("Layer Editor", String.format("Got the wrong layer, size %d, index %d", layers.size(), nIndex));
            return null;
        } else {
            Layer layer = layers.elementAt(nIndex);
            return layer;
        }
    }

    public void setLayers(Vector<Layer> layerList) {
        // Stores the given Vector itself, so later changes through either reference affect both.
        layers = layerList;
    }

    /**
     * The result turns true once any comparison saw a lower order on the left, not necessarily
     * when an element moved.
     */
    public boolean sortLayers() {
        LayerSorter layerSorter = new LayerSorter(layers);

        return layerSorter.sorted;
    }

    public int getCount() {
        return layers.size();
    }

    public class LayerSorter {
        public boolean sorted = false;

        public LayerSorter(Vector<Layer> layers) {
            // The sort happens in the constructor, so creating a LayerSorter is what sorts the
            // Vector.
            Collections.sort(layers, new LayerOrderComparator(LayerList.this));
        }

        public class LayerOrderComparator implements Comparator<Layer> {
            public final LayerList layerList;

            public LayerOrderComparator(LayerList layerList) {
                this.layerList = layerList;
            }

            @Override
            public int compare(Layer lhs, Layer rhs) {
                int order = lhs.getOrder() - rhs.getOrder();
                if (!sorted)
                    sorted = order < 0;

                return order;
            }

        }
    }

}
