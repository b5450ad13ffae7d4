package com.ixlatec.util.json;

import java.io.Reader;

/**
 * Streaming JSON reader; Gson's does the work.
 */
public class JsonReader extends com.google.gson.stream.JsonReader
{
	public JsonReader(Reader in) {
		super(in);
	}
}
