/*
 * Runs a cursor query as a template: createCursor, then doExecute on it, closing the cursor in
 * finally; a null cursor yields onCursorNull instead.
 */
package de.velbefen.epaper.android.base.db;

import android.database.Cursor;

public abstract class CursorExecutor<T>
{
	public CursorExecutor()
	{
	}

	public T execute()
	{
		Cursor cursor = null;
		try
		{
			cursor = createCursor();
			if (cursor != null)
			{
				return doExecute(cursor);
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return onCursorNull();
	}

	public abstract Cursor createCursor();
	public abstract T doExecute(Cursor cursor);
	public abstract T onCursorNull();
}
