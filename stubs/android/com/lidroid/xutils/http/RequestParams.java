// Stand-in for xUtils 2 (com.lidroid.xutils), which no registry serves: the form fields of a
// request, text fields and files.
package com.lidroid.xutils.http;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RequestParams {
	/** A form field: value is a String or, with a mime type, a File. */
	public static class Field {
		public final String name;
		public final Object value;
		public final String mimeType;

		Field(String name, Object value, String mimeType) {
			this.name = name;
			this.value = value;
			this.mimeType = mimeType;
		}
	}

	private final List<Field> fields = new ArrayList<Field>();

	public void addBodyParameter(String name, String value) {
		fields.add(new Field(name, value, null));
	}

	public void addBodyParameter(String name, File file, String mimeType) {
		fields.add(new Field(name, file, mimeType));
	}

	public List<Field> getFields() {
		return fields;
	}
}
