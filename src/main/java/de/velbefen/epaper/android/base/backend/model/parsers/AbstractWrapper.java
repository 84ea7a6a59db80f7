/*
 * Generic base for wrappers that expose one parsed result of type T.
 */
package de.velbefen.epaper.android.base.backend.model.parsers;

public abstract class AbstractWrapper<T> {

	public abstract T getResult();
}
