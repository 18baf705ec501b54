/*
 * Stand-in replacement for the app's web service (the <name>.php endpoints PelleVikWS calls):
 * one request's parameters (query string, url-encoded and multipart bodies) and the JSON output.
 */
package stubs.webservice;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Http {

	static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final Charset LATIN_1 = StandardCharsets.ISO_8859_1;

	/** Ends a request with this status and no body. */
	static final class Status extends RuntimeException {
		final int code;

		Status(int code) {
			super(null, null, false, false);
			this.code = code;
		}
	}

	final Map<String, String> params = new HashMap<>();
	final List<byte[]> files = new ArrayList<>();
	final String language;

	Http(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			decode(query, StandardCharsets.UTF_8);
		}
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		byte[] body = exchange.getRequestBody().readAllBytes();
		if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
			multipart(body, attribute(type, "boundary"));
		} else if (body.length > 0) {
			// UrlEncodedFormEntity without a charset sends ISO-8859-1
			String charset = type == null ? null : attribute(type, "charset");
			decode(new String(body, LATIN_1), charset == null ? LATIN_1 : Charset.forName(charset));
		}
		language = exchange.getRequestHeaders().getFirst("Accept-Language");
	}

	private void decode(String text, Charset charset) {
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), charset),
						URLDecoder.decode(pair.substring(eq + 1), charset));
			}
		}
	}

	/** Text parts are UTF-8 (no charset header in browser-compatible mode); parts with a file name are files. */
	private void multipart(byte[] body, String boundary) {
		if (boundary == null) {
			throw new Status(400);
		}
		byte[] data = new byte[body.length + 2];
		data[0] = '\r';
		data[1] = '\n';
		System.arraycopy(body, 0, data, 2, body.length);
		byte[] delimiter = ("\r\n--" + boundary).getBytes(LATIN_1);
		int at = indexOf(data, delimiter, 0);
		while (at >= 0 && at + delimiter.length + 2 <= data.length && data[at + delimiter.length] != '-') {
			int start = at + delimiter.length + 2;
			int next = indexOf(data, delimiter, start);
			int headEnd = indexOf(data, "\r\n\r\n".getBytes(LATIN_1), start);
			if (next < 0 || headEnd < 0 || headEnd > next) {
				throw new Status(400);
			}
			String head = new String(data, start, headEnd - start, LATIN_1);
			byte[] content = Arrays.copyOfRange(data, headEnd + 4, next);
			String name = attribute(head, "name");
			if (attribute(head, "filename") != null) {
				files.add(content);
			} else if (name != null) {
				params.put(name, new String(content, StandardCharsets.UTF_8));
			}
			at = next;
		}
	}

	private static String attribute(String header, String name) {
		Matcher m = Pattern.compile("(?i)(?:^|[;\\s])" + name + "=(?:\"([^\"]*)\"|([^;\\s]*))").matcher(header);
		return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/** A parameter that may be absent; empty counts as absent. */
	String opt(String name) {
		String value = params.get(name);
		return value == null || value.trim().isEmpty() ? null : value;
	}

	/** A required parameter (400 when absent or blank). */
	String str(String name) {
		String value = opt(name);
		if (value == null) {
			throw new Status(400);
		}
		return value;
	}

	Integer optInt(String name) {
		String value = opt(name);
		try {
			return value == null ? null : Integer.valueOf(value.trim());
		} catch (NumberFormatException e) {
			throw new Status(400);
		}
	}

	int integer(String name) {
		str(name);
		return optInt(name);
	}

	double dbl(String name) {
		try {
			return Double.parseDouble(str(name).trim());
		} catch (NumberFormatException e) {
			throw new Status(400);
		}
	}

	Double optDbl(String name) {
		return opt(name) == null ? null : dbl(name);
	}

	LocalDate date(String name) {
		String value = opt(name);
		try {
			return value == null ? null : LocalDate.parse(value.trim());
		} catch (RuntimeException e) {
			throw new Status(400);
		}
	}

	boolean bool(String name) {
		String value = str(name);
		if (!value.equals("true") && !value.equals("false")) {
			throw new Status(400);
		}
		return value.equals("true");
	}

	/** A JSON object from key, value pairs, in order. */
	static Map<String, Object> obj(Object... pairs) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < pairs.length; i += 2) {
			map.put((String) pairs[i], pairs[i + 1]);
		}
		return map;
	}

	/** Dates as yyyy-mm-dd, timestamps as yyyy-mm-dd hh:mm:ss, non-finite numbers as 0. */
	static String json(Object value) {
		StringBuilder out = new StringBuilder();
		write(out, value);
		return out.toString();
	}

	private static void write(StringBuilder out, Object value) {
		if (value == null) {
			out.append("null");
		} else if (value instanceof Map) {
			out.append('{');
			String comma = "";
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				out.append(comma);
				write(out, entry.getKey());
				out.append(':');
				write(out, entry.getValue());
				comma = ",";
			}
			out.append('}');
		} else if (value instanceof List) {
			out.append('[');
			String comma = "";
			for (Object item : (List<?>) value) {
				out.append(comma);
				write(out, item);
				comma = ",";
			}
			out.append(']');
		} else if (value instanceof Double) {
			double d = (Double) value;
			out.append(Double.isFinite(d) ? Double.toString(d) : "0");
		} else if (value instanceof Number || value instanceof Boolean) {
			out.append(value);
		} else if (value instanceof LocalDateTime) {
			write(out, TIMESTAMP.format((LocalDateTime) value));
		} else {
			out.append('"');
			for (char c : value.toString().toCharArray()) {
				if (c == '"' || c == '\\') {
					out.append('\\').append(c);
				} else if (c < 0x20) {
					out.append(String.format("\\u%04x", (int) c));
				} else {
					out.append(c);
				}
			}
			out.append('"');
		}
	}
}
