/*
 * Checks a token against the value StringCipher.CloseButtonHelper derives from a space id and a
 * version code.
 */
package unnamed;

import java.util.ArrayList;

final class TokenHelper {
	
	/**
	 * Both token and versionCode must be non-null, because equals and toString dereference them.
	 * The match is exact and case-sensitive.
	 */
	static boolean matchesToken(Integer versionCode, String spaceId, String token) {
		return token.equals(StringCipher.CloseButtonHelper.buildExpectedValue(spaceId, versionCode.toString()));
	}

	@SuppressWarnings("unused")
	private static String buildToken(String completedDate, String id) {
		String mixed = completedDate + "7^002" 
				+ StringCipher.CloseButtonHelper.buildSalt() + "90" 
				+ String.class.getSimpleName() + "(&!" + id;
		String token = null;
		try {
			token = AdUtils.md5Hex(AdUtils.sha1Hex(mixed));
		} catch (Exception ignored) {}
		return token;
	}
	
	@SuppressWarnings("unused")
	private static String buildDefaultToken() {
		String token = null;
		try {
			String value = "1a-281290" 
						 + Math.sqrt(-1) 
						 + ArrayList.class.getSimpleName();
			String mixed = AdUtils.md5Hex(value.substring(0, value.length() - 3)
					.replaceAll(".", "&1") + "3690509");
			token = AdUtils.sha1Hex(mixed);
		} catch (Exception ignored) {}
		return token;
	}
}
