// Stand-in for the host platform (com.gartalix.service): layer configuration constants.
package com.gartalix.service.config.vector_service.layer;

public class LayerBean {
    /** Appended to a layer id to name the layer's label layer in a tile. */
    public static final String LABEL_SUFFIX = "_label";
}
