/*
 * Declares one callback that receives the ProductForTag that changed.
 */
package com.bravenex.bravenex.interfaces;

import com.bravenex.bravenex.models.ProductForTag;

public interface ProductForTagChangeListener {
    void productForTagChanged(ProductForTag productForTag);
}
