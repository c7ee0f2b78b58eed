package com.beldano.sdk.ui.view.recycler;

/**
 * Item events of a RecyclerView adapter; T is the item's model, H its view holder.
 */
public abstract class RecyclerItemCallback<T, H> {

    /**
     * @param tag which part of the item was clicked (0 for the item itself)
     */
    public void onItemClick(int position, T model, int tag, H holder) {
    }
}
