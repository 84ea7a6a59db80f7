/*
 * Maps a parser type to a new parser instance; WIDGET yields a DefaultWidgetParser, and a null
 * type throws in the switch.
 */
package de.velbefen.epaper.android.base.backend.model.parsers;

import de.velbefen.epaper.android.base.widget.DefaultWidgetParser;

public class ParserFactory {

	public enum ParserType {
		WIDGET
	}

	public static AbstractParser factory(ParserType parserType) {

		AbstractParser parser = null;
		switch (parserType) {
		case WIDGET:
			parser = new DefaultWidgetParser();
			break;
		}
		return parser;
	}

}
