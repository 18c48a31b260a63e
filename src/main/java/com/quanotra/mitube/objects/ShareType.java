package com.quanotra.mitube.objects;

/**
 * The type of a share, sent by name with a subtype and stored by its number.
 */
public class ShareType {
	public static class Type {
		public final String name;
		public final int value;

		Type(String name, int value) {
			this.name = name;
			this.value = value;
		}
	}

	public static final Type[] SHARE_TYPE = {
		new Type("general", 1)
	};

	private String type = "";
	private String subType = "";

	/**
	 * A number that no type has gives an empty type.
	 */
	public ShareType(int value) {
		for (Type t : SHARE_TYPE) {
			if (t.value == value)
				type = t.name;
		}
	}

	public ShareType(String type, String subType) {
		initShareType(type, subType);
	}

	public void initShareType(String type, String subType) {
		this.type = type;
		this.subType = subType;
	}

	public String getType() {
		return type;
	}

	public String getSubType() {
		return subType;
	}

	/**
	 * 0 for a type that is not in SHARE_TYPE.
	 */
	public int getTypeValue() {
		for (Type t : SHARE_TYPE) {
			if (t.name.equals(type))
				return t.value;
		}
		return 0;
	}
}
