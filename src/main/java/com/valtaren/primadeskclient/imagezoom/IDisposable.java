package com.valtaren.primadeskclient.imagezoom;

/**
 * Base interface for disposable objects.
 */
public interface IDisposable {
    /**
     * Called when the object is no longer needed, to release what it holds.
     */
    void dispose();
}
