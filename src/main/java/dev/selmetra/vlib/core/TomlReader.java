/*
 * Parses TOML text into nested LinkedHashMaps whose values are Strings, Booleans, Integers, Longs,
 * Doubles, Temporal texts, Lists or further maps, and keeps the comment lines written above
 * single-part top-level keys. One cursor, pos, walks the text, and the recursive-descent methods
 * share it; a method that reads one character too far steps back with pos-- so its caller sees
 * that character. document handles entries before the first header, then hands the rest of the
 * input to tables for good. Maps built from inline braces go into the identity set inline, so that
 * later headers can refuse to extend them.
 */
package dev.selmetra.vlib.core;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A small TOML parser.
 */
public final class TomlReader {
	/**
	 * The key, value and date-value delimiter sets differ only slightly: KEY_END stops a bare key,
	 * and END_OF_VALUE_DATE leaves out the space so that a date and time separated by a space is
	 * read as one token.
	 */
	private static final String WHITESPACE = "\t ";
	private static final String WHITESPACE_OR_NEWLINE = "\t \n\r";
	private static final String KEY_END = "\t =.\n\r]:";
	private static final String END_OF_VALUE = "\t #\n\r,]}";
	private static final String END_OF_VALUE_DATE = "\t#\n\r,]}";

	/**
	 * text is never changed; pos is the index of the next unread character and may equal
	 * text.length() at the end.
	 */
	private final String text;
	private int pos;

	public static final class ParseException extends Exception {
		ParseException(String message) {
			super(message);
		}
	}

	/**
	 * A date/time value, kept as the original text.
	 */
	public record Temporal(String text) {
	}

	/**
	 * A parsed document: general values in {@link #values} and comments above entries on top level.
	 */
	public record Document(Map<String, Object> values, Map<String, String> comments) {
	}
	
	/**
	 * Reached only through read, which makes a fresh reader each time so that pos and the inline
	 * set start empty for every document.
	 */
	private TomlReader(String text) {
		this.text = text;
	}

	/**
	 * Reads a TOML document, throwing on invalid syntax.
	 */
	public static Document read(String text) throws ParseException {
		TomlReader reader = new TomlReader(text);
		Map<String, Object> values = new LinkedHashMap<>();
		Map<String, String> comments = new LinkedHashMap<>();
		reader.document(values, comments);
		return new Document(values, comments);
	}
	
	/**
	 * Handles key/value lines before any header. The comment lines gathered above an entry,
	 * without their '#', become that entry's comment.
	 */
	private void document(Map<String, Object> root, Map<String, String> comments) throws ParseException {
		while(true) {
			List<String> lines = new ArrayList<>();
			int c = readUseful(lines);
			if (c == -1) {
				return;
			}
			// Once a header appears, tables consumes everything up to the end of the input, so
			// control never comes back here.
			if (c == '[') {
				tables(root);
				return;
			}
			// dottedKey consumes up to and including '='; value then starts from the first
			// non-space character after it.
			List<String> key = dottedKey((char) c);
			Object value = value(readNonSpaceChar());
			put(root, key, value);
			// After a value only spaces, a trailing comment, a line break or the end of input may
			// follow; readNonSpace does not skip line breaks, so one entry per line is enforced.
			c = readNonSpace();
			if (c == -1) {
				return;
			}
			else if (c == '#') {
				// A trailing comment is appended to the lines above, so "# a" followed by "k = 1 #
				// b" gives k the comment "a\nb".
				lines.add(readLine());
			}
			else if (c != '\n' && c != '\r') {
				throw new ParseException("Invalid character '" + (char) c + "' after table entry " + key);
			}
			String comment = comment(lines);
			// Dotted keys such as a.b = 1 still have their comments checked by comment, but the
			// text is not stored.
			if (key.size() == 1) {
				if (comment == null) {
					comments.remove(key.get(0));
				}
				else {
					comments.put(key.get(0), comment);
				}
			}
		}
	}

	/**
	 * readUseful already consumed the '[', so pos-- steps back onto it; each pass of the outer
	 * loop then starts at a header.
	 */
	private void tables(Map<String, Object> root) throws ParseException {
		pos--;
		while(true) {
			int c = peek();
			if (c == -1) {
				return;
			}
			read();
			// A second '[' straight after the first marks an array-of-tables header ([[name]]).
			boolean array = peek() == '[';
			if (array) {
				read();
			}
			List<String> name = tableName(array);
			Map<String, Object> parent = root;
			// Header parts before the last go through subTable in header mode, which can descend
			// into the newest element of a table array; after [[fruit]], [fruit.info] lands inside
			// that last fruit table.
			for (String part : name.subList(0, name.size() - 1)) {
				parent = subTable(parent, part, true);
			}
			String last = name.get(name.size() - 1);
			Map<String, Object> table = new LinkedHashMap<>();
			Object existing = parent.get(last);
			// An array header appends a new table to a list that earlier array headers created, or
			// starts that list.
			if (array) {
				if (existing == null) {
					existing = new ArrayList<>();
					parent.put(last, existing);
				}
				// Only an array that headers made takes more tables; a static array, even one of
				// inline tables, is a value.
				else if (!(existing instanceof List<?> list) || list.isEmpty() || !(list.get(0) instanceof Map<?, ?> first) || inline.contains(first)) {
					throw new ParseException("Table array " + name + " clashes with a value");
				}
				((List<Object>) existing).add(table);
			}
			else if (existing instanceof Map<?, ?> map) {
				if (inline.contains(map)) {
					throw new ParseException("Cannot modify inline table " + name + " after its creation");
				}
				for (Object value : map.values()) {
					if (!(value instanceof Map) && (!(value instanceof List<?> list) || (list.isEmpty() || !(list.get(0) instanceof Map)))) {
						throw new ParseException("Table " + name + " has been declared twice");
					}
				}
				// The existing map is reused, so entries under the repeated header merge into it.
				table = (Map<String, Object>) map;
			}
			else if (existing != null) {
				throw new ParseException("Table " + name + " clashes with a value");
			}
			else {
				parent.put(last, table);
			}
			// Reads the entries of the current table until the next header or the end of input.
			while (true) {
				List<String> lines = new ArrayList<>();
				c = readUseful(lines);
				// Comments under headers are only checked for invalid characters; they are not
				// stored.
				comment(lines);
				if (c == -1) {
					return;
				}
				else if (c == '[') {
					// Steps back onto '[' so the outer loop reads the next header.
					pos--;
					break;
				}
				List<String> key = dottedKey((char) c);
				put(table, key, value(readNonSpaceChar()));
				c = readNonSpace();
				if (c == -1) {
					return;
				}
				else if (c == '#') {
					comment(List.of(readLine()));
				}
				else if (c != '\n' && c != '\r') {
					throw new ParseException("Invalid character after table entry " + key);
				}
			}
		}
	}

	/**
	 * Reads the parts of a header name, each optionally surrounded by spaces, so "[[ a . b ]]"
	 * gives [a, b]. For array headers the second ']' must follow the first immediately, and only
	 * spaces and a comment may follow on that line.
	 */
	private List<String> tableName(boolean array) throws ParseException {
		List<String> name = new ArrayList<>();
		char c;
		do {
			c = readNonSpaceChar();
			if (c == ']') {
				throw new ParseException("Table names must not be empty");
			}
			name.add(simpleKey(c));
			c = readNonSpaceChar();
			if (c == ']') {
				if (array && readChar() != ']') {
					throw new ParseException("Table array declaration must end with ]]");
				}
				int n = readNonSpace();
				if (n == '#') {
					comment(List.of(readLine()));
				}
				else if (n != -1 && n != '\n' && n != '\r') {
					throw new ParseException("Invalid character after a table declaration");
				}
				return name;
			}
		}
		while (c == '.');
		// Reached when a part is followed by anything other than '.' or ']', as in "[a b]", where
		// the separator reported is 'b'.
		throw new ParseException("Invalid separator '" + c + "' in table name");
	}
	
	/**
	 * Returns the map stored under key, creating an empty one if the key is absent. Only header
	 * mode checks the inline set and may enter the last element of a list made up entirely of
	 * maps.
	 */
	private Map<String, Object> subTable(Map<String, Object> parent, String key, boolean header) throws ParseException {
		Object existing = parent.get(key);
		if (existing == null) {
			Map<String, Object> table = new LinkedHashMap<>();
			parent.put(key, table);
			return table;
		}
		else if (existing instanceof Map<?, ?> map) {
			if (header && inline.contains(map)) {
				throw new ParseException("Cannot modify inline table " + key + " after its creation");
			}
			return (Map<String, Object>) map;
		}
		else if (header && existing instanceof List<?> list && !list.isEmpty() && list.stream().allMatch(Map.class::isInstance) && list.get(list.size() - 1) instanceof Map<?, ?> map) {
			if (inline.contains(map)) {
				throw new ParseException("Cannot modify inline table " + key + " after its creation");
			}
			return (Map<String, Object>) map;
		}
		else {
			// A scalar or any other list under an intermediate key blocks descent; a = 1 followed
			// by a.b = 2 throws here.
			throw new ParseException("Wrong duplicate key: intermediary level " + key + " already exists");
		}
	}
	
	/**
	 * Walks every key part but the last with subTable, then stores the value. putIfAbsent makes
	 * any second assignment of the same full key fail.
	 */
	private void put(Map<String, Object> table, List<String> key, Object value) throws ParseException {
		Map<String, Object> parent = table;
		for (String part : key.subList(0, key.size() - 1)) {
			parent = subTable(parent, part, false);
		}
		if (parent.putIfAbsent(key.get(key.size() - 1), value) != null) {
			throw new ParseException("Invalid TOML data: entry " + key + " defined twice in its table");
		}
	}
	
	/**
	 * c is the key's first character, already consumed. Parts may be separated by dots with spaces
	 * around them, and the key ends at '='; `a . "b c" = 1` gives [a, "b c"].
	 */
	private List<String> dottedKey(char c) throws ParseException {
		List<String> key = new ArrayList<>();
		while(true) {
			key.add(simpleKey(c));
			char n = readNonSpaceChar();
			if (n == '=') {
				return key;
			}
			if (n != '.') {
				throw new ParseException("Invalid character '" + n + "' after key " + key);
			}
			c = readNonSpaceChar();
		}
	}
	
	/**
	 * Quoted keys reuse the string readers. A bare key runs until a KEY_END character, which is
	 * pushed back for the caller; running out of text first throws, because readChar requires more
	 * input.
	 */
	private String simpleKey(char c) throws ParseException {
		if (c == '"') {
			return basicString();
		}
		if (c == '\'') {
			return literalString();
		}
		StringBuilder key = new StringBuilder().append(c);
		while(true) {
			c = readChar();
			if (KEY_END.indexOf(c) >= 0) {
				pos--;
				break;
			}
			key.append(c);
		}
		// Bare keys may contain only ASCII letters, digits, '-' and '_'; any other character
		// gathered before a delimiter fails here.
		for (int i = 0; i < key.length(); i++) {
			c = key.charAt(i);
			if ((c < 'a' || c > 'z') && (c < 'A' || c > 'Z') && (c < '0' || c > '9') && c != '-' && c != '_') {
				throw new ParseException("Invalid bare key: " + key);
			}
		}
		return key.toString();
	}

	/**
	 * c is the first non-space character of the value, already consumed; each branch decides how
	 * much of the text after it belongs to the value.
	 */
	private Object value(char c) throws ParseException {
		switch (c) {
		case '-':
		case '+':
			// The sign is pushed back so it becomes part of the number text; reading stops at a
			// space, so "-5 # x" gives "-5".
			pos--;
			return number(readUntil(END_OF_VALUE));
		case 't':
			// The rest of the token must be exactly "rue", so "tru" or "trues" throws.
			if (!readUntil(END_OF_VALUE).equals("rue")) {
				throw new ParseException("Expected the boolean value true");
			}
			return true;
		case 'f':
			if (!readUntil(END_OF_VALUE).equals("alse")) {
				throw new ParseException("Expected the boolean value false");
			}
			return false;
		case '"':
			// Two more quotes start a multiline string and are skipped; "" alone is an empty basic
			// string, because basicString meets the closing quote at once.
			if (peek() == '"' && peek(1) == '"') {
				pos += 2;
				return multiBasicString();
			}
			return basicString();
		case '\'':
			if (peek() == '\'' && peek(1) == '\'') {
				pos += 2;
				return multiLiteralString();
			}
			return literalString();
		case '{':
			return inlineTable();
		case '[':
			return array();
		default:
			pos--;
			String value = readUntil(END_OF_VALUE_DATE); // Values and dates (which may contain spaces)
			// The shape test picks temporals: ':' at index 2 for a time such as 16:32:19, or '-'
			// at indexes 4 and 7 for a date. Anything else, including inf, nan and prefixed
			// integers, is trimmed and parsed as a number.
			if (value.length() >= 8 && (value.charAt(2) == ':' || value.charAt(4) == '-' && value.charAt(7) == '-')) {
				checkTemporal(value);
				return new Temporal(value.strip());
			}
			value = value.trim();
			if (value.isEmpty()) {
				throw new ParseException("Invalid value containing only whitespaces");
			}
			return number(value);
		}
	}

	/**
	 * Only validates; the caller keeps the text. Texts too short for the expected layout raise
	 * IndexOutOfBoundsException, and impossible dates such as 2023-02-30 raise DateTimeException;
	 * both are reported as ParseException.
	 */
	private static void checkTemporal(String value) throws ParseException {
		String chars = value.strip();
		try {
			if (chars.charAt(2) == ':') {
				checkTime(chars); // Time only (16:32:19.521)
				return;
			}
			LocalDate.of(digits(chars, 0, 4), digits(chars, 5, 7), digits(chars, 8, 10)); // Date (2023-01-14)
			if (chars.length() == 10) {
				return;
			}
			// Length 10 means a plain date; otherwise the date and time must be separated by T, t
			// or a space.
			if ("Tt ".indexOf(chars.charAt(10)) < 0) {
				throw new ParseException("Invalid separator between date and time in " + chars);
			}
			String afterDate = chars.substring(11);
			// offset becomes the index of the first Z, z, + or - after the date; for
			// 16:32:19.521-05:00 it is 12, which splits the time 16:32:19.521 from the zone
			// -05:00.
			int offset = -1;
			for (int i = 0; i < afterDate.length() && offset < 0; i++) { // Date, time (16:32:19.521) and optional timezone (like 05:00, as in 2023-01-14T16:32:19.521-05:00)
				if ("Zz+-".indexOf(afterDate.charAt(i)) >= 0) {
					offset = i;
				}
			}
			if (offset < 0) {
				checkTime(afterDate);
				return;
			}
			checkTime(afterDate.substring(0, offset));
			String zone = afterDate.substring(offset).strip();
			// A lowercase z is turned into "Z", the form ZoneOffset.of takes for UTC; other zones
			// must be offsets it accepts.
			ZoneOffset.of(zone.startsWith("z") ? "Z" + zone.substring(1) : zone);
		}
		catch (IndexOutOfBoundsException | DateTimeException ignored) {
			throw new ParseException("Invalid temporal value " + chars);
		}
	}

	/**
	 * Fields sit at fixed positions HH:MM:SS. The fraction starts at index 9 and at most nine
	 * digits are used, scaled to nanoseconds: for ".521", end is 12 and 521 × 10^6 gives
	 * 521000000. LocalTime.of rejects out-of-range fields.
	 */
	private static void checkTime(String text) throws ParseException {
		int hour = digits(text, 0, 2);
		int minute = digits(text, 3, 5);
		int second = digits(text, 6, 8);
		int nanos = 0;
		if (text.length() > 8) {
			int end = Math.min(text.length(), 18);
			nanos = digits(text, 9, end) * (int) Math.pow(10D, 9 - (end - 9));
		}
		LocalTime.of(hour, minute, second, nanos);
	}

	/**
	 * Parses a decimal substring, skipping a leading sign. Non-digits throw ParseException; a
	 * range beyond text raises the IndexOutOfBoundsException that checkTemporal catches.
	 */
	private static int digits(String text, int from, int to) throws ParseException {
		String part = text.substring(from, to);
		int start = part.isEmpty() || (part.charAt(0) != '-' && part.charAt(0) != '+') ? 0 : 1;
		long value = 0;
		for (int i = start; i < part.length(); i++) {
			int digit = Character.digit(part.charAt(i), 10);
			if (digit == -1) {
				throw new ParseException("Invalid integer: " + part);
			}
			value = value * 10 + digit;
		}
		return (int) (part.startsWith("-") ? -value : value);
	}
	
	/**
	 * Identity-based, because map equality compares contents; two inline tables with equal entries
	 * must still be told apart from tables built by headers.
	 */
	private final Set<Object> inline = Collections.newSetFromMap(new IdentityHashMap<>());

	/**
	 * Entered after '{'. Entries are separated by commas and end at '}'; "{}" is accepted, while
	 * "{a=1,}" fails through expectNext. Line breaks are not skipped, so an inline table spread
	 * over lines is rejected.
	 */
	private Map<String, Object> inlineTable() throws ParseException {
		Map<String, Object> table = new LinkedHashMap<>();
		boolean expectNext = false;
		while(true) {
			char c = readNonSpaceChar();
			if (c == '}') {
				if (expectNext) {
					throw new ParseException("Invalid trailing comma in inline table");
				}
				// Every returned inline table is registered, so later headers naming it throw.
				inline.add(table);
				return table;
			}
			List<String> key = dottedKey(c);
			put(table, key, value(readNonSpaceChar()));
			c = readNonSpaceChar();
			if (c == '}') {
				inline.add(table);
				return table;
			}
			if (c != ',') {
				throw new ParseException("Invalid entry separator '" + c + "' in inline table");
			}
			expectNext = true;
		}
	}
	
	/**
	 * Entered after '['. readUsefulChar skips spaces, line breaks and comments, whose text is
	 * discarded. A trailing comma is accepted ("[1, 2,]" gives [1, 2]), but "[,]" and "[1,,2]" are
	 * not.
	 */
	private List<Object> array() throws ParseException {
		List<Object> list = new ArrayList<>();
		char c;
		boolean first = true;
		while(true) {
			c = readUsefulChar();
			if (c == ']') {
				return list;
			}
			if (c == ',') {
				throw new ParseException(first ? "Invalid array: [,]" : "Invalid double comma in array");
			}
			list.add(value(c));
			c = readUsefulChar();
			if (c == ']') {
				return list;
			}
			if (c != ',') {
				throw new ParseException("Invalid separator '" + c + "' in array");
			}
			first = false;
		}
	}

	/**
	 * Entered after the opening quote. Escapes go through unescape; raw line breaks and control
	 * characters other than tab throw.
	 */
	private String basicString() throws ParseException {
		StringBuilder string = new StringBuilder();
		while(true) {
			char c = readChar();
			if (c == '"') {
				return string.toString();
			}
			else if (c == '\\') {
				string.append(unescape(readChar()));
			}
			else if (c == '\n' || c == '\r') {
				throw new ParseException("Invalid newline in basic string");
			}
			else if (c != 0x9 && control(c)) {
				throw new ParseException("Invalid control character in string");
			}
			else {
				string.append(c);
			}
		}
	}

	/**
	 * Takes everything up to the next single quote without escapes, then rejects control
	 * characters other than tab.
	 */
	private String literalString() throws ParseException {
		StringBuilder string = new StringBuilder();
		while(true) {
			char c = readChar();
			if (c == '\'') {
				break;
			}
			else if (c == '\n' || c == '\r') {
				throw new ParseException("Invalid newline in literal string");
			}
			string.append(c);
		}
		for (int i = 0; i < string.length(); i++) {
			char c = string.charAt(i);
			if (c != 0x9 && control(c)) {
				throw new ParseException("Invalid control character in literal string");
			}
		}
		return string.toString();
	}

	/**
	 * At a run of three quotes up to two more are taken as content, so `"""a"""""` yields a"".
	 */
	private String multiBasicString() throws ParseException {
		StringBuilder string = new StringBuilder();
		skipOpeningNewline();
		while(true) {
			char c = readChar();
			if (c == '"' && peek() == '"' && peek(1) == '"') {
				pos += 2;
				if (peek() == '"') {
					pos++;
					string.append('"');
				}
				if (peek() == '"') {
					pos++;
					string.append('"');
				}
				break;
			}
			else if (c == '\\') {
				c = readChar();
				// A backslash that ends a line, possibly after trailing spaces or tabs, removes
				// all whitespace and line breaks up to the next other character. readLine consumes
				// the rest of the line in the space case, so a backslash followed by a space and
				// more text throws below.
				if (c == '\n' || (c == '\r' && peekChar() == '\n') || ((c == '\t' || c == ' ') && blank(readLine()))) {
					// The first character kept is consumed here, so pos-- returns it to the loop.
					// A return of 0 means the text ran out.
					int skipped = readCharSkipping(WHITESPACE_OR_NEWLINE);
					pos--;
					if (skipped == 0) {
						throw new ParseException("Not enough data");
					}
				}
				else if (c == '\t' || c == ' ') {
					throw new ParseException("Invalid escapement: " + "\\" + c);
				}
				else {
					string.append(unescape(c));
				}
			}
			else if (c == '\n' || c == '\r'  || c == 0x9 || !control(c)) {
				string.append(c);
			}
			else {
				throw new ParseException("Invalid control character in multiline string");
			}
		}
		return string.toString();
	}

	/**
	 * Follows the same closing-quote rule as multiBasicString, but takes no escapes.
	 */
	private String multiLiteralString() throws ParseException {
		StringBuilder string = new StringBuilder();
		skipOpeningNewline();
		while(true) {
			char c = readChar();
			if (c == '\'' && peek() == '\'' && peek(1) == '\'') {
				pos += 2;
				if (peek() == '\'') {
					pos++;
					string.append('\'');
				}
				if (peek() == '\'') {
					pos++;
					string.append('\'');
				}
				break;
			}
			else if (c != '\n' && c != '\r' && c != 0x9 && control(c)) {
				throw new ParseException("Invalid control character in multiline literal string");
			}
			else {
				string.append(c);
			}
		}
		return string.toString();
	}

	/**
	 * Trims a newline immediately after the opening quotes. It is skipped in the text, before the
	 * content is read, so an escaped newline that starts the content is kept.
	 */
	private void skipOpeningNewline() {
		if (peek() == '\n') {
			pos++;
		}
		else if (peek() == '\r' && peek(1) == '\n') {
			pos += 2;
		}
	}

	/**
	 * Maps the character after a backslash; any escape not listed, such as \e or \x, throws.
	 */
	private String unescape(char c) throws ParseException {
		switch (c) {
		case 'b':
			return "\b";
		case 't':
			return "\t";
		case 'n':
			return "\n";
		case 'f':
			return "\f";
		case 'r':
			return "\r";
		case 'u':
			return codePoint(4);
		case 'U':
			return codePoint(8);
		case '"':
		case '\\':
			return String.valueOf(c);
		default:
			throw new ParseException("Invalid escapement: \\" + c);
		}
	}

	/**
	 * Reads exactly digits hex characters at pos. parseUnsignedInt returns a negative int for
	 * values above 0x7FFFFFFF, so code < 0 catches those. Surrogates D800–DFFF and values above
	 * 10FFFF are rejected too, and toChars yields a surrogate pair above FFFF.
	 */
	private String codePoint(int digits) throws ParseException {
		if (pos + digits > text.length()) {
			throw new ParseException("Not enough data");
		}
		String codepoint = text.substring(pos, pos + digits);
		pos += digits;
		int code;
		try {
			code = Integer.parseUnsignedInt(codepoint, 16);
		}
		catch (NumberFormatException ignored) {
			throw new ParseException("Invalid unicode codepoint: " + codepoint);
		}
		if (code < 0 || (code > 0xD7FF && (code < 0xE000 || code > 0x10FFFF))) {
			throw new ParseException("Invalid unicode codepoint: " + codepoint);
		}
		return new String(Character.toChars(code));
	}

	/**
	 * Handles inf and nan with optional signs. The 0x, 0o and 0b prefixes are recognised only at
	 * the very start, so -0x1 stays decimal and fails in parseLong. Integers come back as Integer
	 * when they fit in 32 bits, otherwise as Long: 42 is an Integer and 3000000000 a Long.
	 */
	static Number number(String value) throws ParseException {
		if (value.isEmpty()) {
			throw new ParseException("Invalid empty number");
		}
		char c = value.charAt(0);
		boolean sign = c == '-' || c == '+';
		String chars = sign ? value.substring(1) : value;
		if (c == '-' && chars.equals("inf")) {
			return Double.NEGATIVE_INFINITY;
		}
		if (chars.equals("inf")) {
			return Double.POSITIVE_INFINITY;
		}
		if (chars.equals("nan")) {
			return Double.NaN;
		}
		int base = 10;
		String number = value;
		if (value.length() > 2) {
			base = switch (value.substring(0, 2)) {
			case "0x" -> 16;
			case "0o" -> 8;
			case "0b" -> 2;
			default -> 10;
			};
			if (base != 10) {
				number = value.substring(2);
			}
		}
		number = simplify(number, base);
		// Only decimal text with '.', e or E is a float; leading zeros are rejected, so 0.5 passes
		// but 01.5 and -01.5 throw.
		if (base == 10 && (number.indexOf('.') >= 0 || number.indexOf('e') >= 0 || number.indexOf('E') >= 0)) {
			if (number.length() > 1) {
				if (number.charAt(0) == '0' && digit(number.charAt(1), 10)) {
					throw new ParseException("Invalid leading zero in " + number);
				}
				if (number.length() > 2 && (number.startsWith("-0") || number.startsWith("+0")) && digit(number.charAt(2), 10)) {
					throw new ParseException("Invalid leading zero (after sign) in " + number);
				}
			}
			try {
				return Double.parseDouble(number);
			}
			catch (NumberFormatException ignored) {
				throw new ParseException("Invalid floating-point value: " + value);
			}
		}
		// Decimal integers may not have leading zeros: 0, -0 and +0 pass, while 00 and -01 throw.
		if (base == 10) {
			if (number.length() > 1 && number.charAt(0) == '0') {
				throw new ParseException("Invalid leading zero in " + number);
			}
			if (number.length() > 2 && (number.startsWith("-0") || number.startsWith("+0")) && digit(number.charAt(2), 10)) {
				throw new ParseException("Invalid leading zero (after sign) in " + number);
			}
		}
		long integer;
		try {
			integer = parseLong(number, base);
		}
		catch (NumberFormatException | ArithmeticException ignored) {
			throw new ParseException("Invalid integer value: " + value);
		}
		int integer32 = (int) integer;
		return integer32 == integer ? (Number) integer32 : (Number) integer;
	}

	/**
	 * Signs are accepted only on decimal text; a bare "+" or "-" throws.
	 */
	private static long parseLong(String number, int base) {
		if (number.isEmpty()) {
			throw new NumberFormatException(number);
		}
		int start = 0;
		boolean negative = false;
		char sign = number.charAt(0);
		if (sign == '-' || sign == '+') {
			negative = sign == '-';
			start = 1;
		}
		if (start == number.length()) {
			throw new NumberFormatException(number);
		}
		long result = 0;
		for (int i = start; i < number.length(); i++) {
			int d = Character.digit(number.charAt(i), base);
			if (d < 0) {
				throw new NumberFormatException(number);
			}
			// Summed below zero, so Long.MIN_VALUE fits; beyond the range, Math's exact
			// operations throw.
			result = Math.subtractExact(Math.multiplyExact(result, base), d);
		}
		// The sum is non-positive, so -9223372036854775808 comes back unchanged, while
		// 9223372036854775808 makes negateExact throw ArithmeticException, which number reports.
		return negative ? result : Math.negateExact(result);
	}
	
	/**
	 * Removes underscores while checking that each '_' and '.', and in non-hex bases each 'e',
	 * follows a digit of the base. p holds the previous character, or -1 at the start. "1_000"
	 * becomes "1000", while "_1", "1__0", "1_" and "1e-" throw.
	 */
	private static String simplify(String number, int base) throws ParseException {
		StringBuilder n = new StringBuilder();
		int p = -1;
		for (int i = 0; i < number.length(); i++) {
			char c = number.charAt(i);
			switch (c) {
			case 'e' -> {
				if (base != 16 && !digit((char) p, base)) {
					throw new ParseException("Invalid sequence e in number " + number);
				}
				n.append(c);
			}
			case '.' -> {
				if (p == -1) {
					throw new ParseException("Invalid leading decimal point in number " + number);
				}
				if (!digit((char) p, base)) {
					throw new ParseException("Invalid decimal point in number " + number);
				}
				n.append(c);
			}
			case '_' -> {
				if (p == -1) {
					throw new ParseException("Invalid leading underscore in number " + number);
				}
				if (!digit((char) p, base)) {
					throw new ParseException("Invalid underscore in number " + number);
				}
			}
			default -> n.append(c);
			}
			p = c;
		}
		if (p == '_' || p == '.' || p == 'e' || p == 'E' || p == '-' || p == '+') {
			throw new ParseException("Invalid trailing '" + (char) p + "' in number " + number);
		}
		return n.toString();
	}

	/**
	 * Any base other than 10, 2 or 8 is treated as hexadecimal.
	 */
	private static boolean digit(char c, int base) {
		return switch (base) {
		case 10 -> c >= '0' && c <= '9';
		case 2 -> c == '0' || c == '1';
		case 8 -> c >= '0' && c <= '7';
		default -> c >= '0' && c <= '9' || c >= 'a' && c <= 'f' || c >= 'A' && c <= 'F';
		};
	}

	/**
	 * Joins collected lines with '\n' and returns null when there are none. Code points are
	 * checked so that tab and line feed pass, while other control characters, DEL and lone
	 * surrogates throw; a valid surrogate pair yields one supplementary code point and passes.
	 */
	private static String comment(List<String> comments) throws ParseException {
		if (comments.isEmpty()) {
			return null;
		}
		String comment = String.join("\n", comments);
		for (int i = 0; i < comment.length(); i += Character.charCount(comment.codePointAt(i))) {
			int c = comment.codePointAt(i);
			if (c != 0x9 && c != 0xA && (c <= 0x1F || c == 0x7F || (c > 0xD7FF && c < 0xE000))) {
				throw new ParseException("Invalid character in comment");
			}
		}
		return comment;
	}

	private static boolean control(char c) {
		return (c <= 0x1F || c == 0x7F) && !Character.isSurrogate(c);
	}

	/**
	 * True for an empty string too, so a backslash and spaces at the very end of the text count as
	 * a line-ending backslash.
	 */
	private static boolean blank(String spaces) {
		for (int i = 0; i < spaces.length(); i++) {
			if (spaces.charAt(i) != 0x9 && spaces.charAt(i) != ' ') {
				return false;
			}
		}
		return true;
	}

	/**
	 * peek and peek(ahead) return -1 past the end instead of throwing, for lookahead checks where
	 * the end of input is allowed.
	 */
	private int peek() {
		return pos < text.length() ? text.charAt(pos) : -1;
	}

	private int peek(int ahead) {
		return pos + ahead < text.length() ? text.charAt(pos + ahead) : -1;
	}
	
	private char peekChar() throws ParseException {
		if (pos >= text.length()) {
			throw new ParseException("Not enough data");
		}
		return text.charAt(pos);
	}

	/**
	 * read returns -1 where the end of input is legal; readChar throws where more input is
	 * required.
	 */
	private int read() {
		return pos < text.length() ? text.charAt(pos++) : -1;
	}
	
	private char readChar() throws ParseException {
		if (pos >= text.length()) {
			throw new ParseException("Not enough data");
		}
		return text.charAt(pos++);
	}

	/**
	 * Consumes and returns the first character not in skip. At the end it moves pos one past the
	 * length and returns 0, so the caller's pos-- lands back on text.length().
	 */
	private char readCharSkipping(String skip) {
		while(pos < text.length()) {
			char c = text.charAt(pos++);
			if (skip.indexOf(c) < 0) {
				return c;
			}
		}
		pos++;
		return 0;
	}

	/**
	 * Skips only spaces and tabs, so line breaks still reach callers that require an entry to end
	 * its line.
	 */
	private int readNonSpace() {
		while(true) {
			int c = read();
			if (c == -1 || WHITESPACE.indexOf(c) < 0) {
				return c;
			}
		}
	}
	
	private char readNonSpaceChar() throws ParseException {
		int c = readNonSpace();
		if (c == -1) {
			throw new ParseException("Not enough data");
		}
		return (char) c;
	}
	
	/**
	 * Skips whitespace and line breaks. Each '#' adds the rest of its line, without the '#', to
	 * comments; the first other character is consumed and returned, or -1 at the end.
	 */
	private int readUseful(List<String> comments) {
		while(true) {
			int c = read();
			if (c == -1 || WHITESPACE_OR_NEWLINE.indexOf(c) < 0) {
				if (c != '#') {
					return c;
				}
				comments.add(readLine());
			}
		}
	}

	private char readUsefulChar() throws ParseException {
		int c = readUseful(new ArrayList<>());
		if (c == -1) {
			throw new ParseException("Not enough data");
		}
		return (char) c;
	}

	/**
	 * Stops before '\n' and leaves pos on it, so the next whitespace skip consumes the line break;
	 * one trailing '\r' is dropped from the returned text.
	 */
	private String readLine() {
		int n = text.indexOf('\n', pos);
		if (n < 0) {
			n = text.length();
		}
		String line = text.substring(pos, n);
		pos = n;
		return line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
	}

	/**
	 * Stops before the first marker without consuming it and may return an empty string.
	 */
	private String readUntil(String markers) {
		int start = pos;
		while(pos < text.length() && markers.indexOf(text.charAt(pos)) < 0) {
			pos++;
		}
		return text.substring(start, pos);
	}
}
