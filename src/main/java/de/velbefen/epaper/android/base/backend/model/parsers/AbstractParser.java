/*
 * Contract for parsers that take decoded JSON plus parameters and name their result wrapper class.
 */
package de.velbefen.epaper.android.base.backend.model.parsers;

import java.util.Map;

public abstract class AbstractParser {

	public abstract void parse(Object jsonResult, Map<String, Object> params);

	public abstract Class<? extends AbstractWrapper> getWrapper();

}
