/*
 * Stand-in replacement for the app's web service: its data, kept in memory for the life of the
 * process (users, tokens, the gazetteer of addresses, reports, pictures, saved searches, sent mail).
 */
package stubs.webservice;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

final class Store {

	static final class User {
		int id;
		String email, password, name, lang, phone;
		Integer gender;
		LocalDate birthday;
		boolean showPhone;
		LocalDateTime created = now();
	}

	static final class Geo {
		int id;
		double lat, lng, latNe, lngNe, latSw, lngSw;
		String state, city, neighborhood, formatted, key;
	}

	static final class Pet {
		int id, report, status = 1, categoryId, breedId, gender, thumbId;
		String categoryName, breedName, description;
		User owner;
		LocalDate lostFoundDate;
		Geo geo;
		LocalDateTime created = now();
		final List<Integer> pictureIds = new ArrayList<>();

		/** The date lists filter and sort on: lost/found date for reports 1 and 2, created otherwise. */
		LocalDate date() {
			return report <= 2 ? lostFoundDate : created.toLocalDate();
		}
	}

	static final class Search {
		int id, report;
		String title, categoryName, breedName, sort;
		User owner;
		Integer categoryId, breedId, gender;
		LocalDate dateIni, dateEnd;
		boolean sendEmail;
		double latNe, lngNe, latSw, lngSw;
		LocalDateTime created = now();
	}

	final List<User> users = new ArrayList<>();
	final Map<String, User> tokens = new HashMap<>();
	final List<Geo> geos = new ArrayList<>();
	final List<Pet> pets = new ArrayList<>();
	final List<Search> searches = new ArrayList<>();
	final Map<Integer, byte[]> pictures = new HashMap<>();
	final List<String> outbox = new ArrayList<>();
	final List<String> accessLog = new ArrayList<>();
	private int lastSearchId;

	Store() {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				Store.class.getResourceAsStream("gazetteer.tsv"), StandardCharsets.UTF_8))) {
			for (String line; (line = in.readLine()) != null; ) {
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				String[] f = line.split("\t", -1);
				Geo g = new Geo();
				g.id = Integer.parseInt(f[0]);
				g.lat = Double.parseDouble(f[1]);
				g.lng = Double.parseDouble(f[2]);
				g.latNe = Double.parseDouble(f[3]);
				g.lngNe = Double.parseDouble(f[4]);
				g.latSw = Double.parseDouble(f[5]);
				g.lngSw = Double.parseDouble(f[6]);
				g.state = f[7];
				g.city = f[8];
				g.neighborhood = f[9].isEmpty() ? null : f[9];
				g.formatted = (g.neighborhood == null ? "" : g.neighborhood + ", ") + g.city + " - " + g.state
						+ ", Brasil";
				g.key = " " + plain(g.formatted).replaceAll("[^a-z0-9]+", " ");
				geos.add(g);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	static LocalDateTime now() {
		return LocalDateTime.now().withNano(0);
	}

	/** Lower case without accents. */
	static String plain(String text) {
		return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
	}

	int nextSearchId() {
		return ++lastSearchId;
	}

	/** Stores a JPEG and gives its id. */
	int picture(byte[] jpeg) {
		pictures.put(pictures.size() + 1, jpeg);
		return pictures.size();
	}

	User user(String email) {
		return users.stream().filter(u -> u.email.equalsIgnoreCase(email)).findFirst().orElse(null);
	}

	User newUser(String email, String name, String lang) {
		User u = new User();
		u.id = users.size() + 1;
		u.email = email.trim();
		u.name = name;
		u.lang = lang;
		users.add(u);
		return u;
	}

	String newToken(User u) {
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, u);
		return token;
	}

	/** The token's user, or 401. */
	User auth(Http r) {
		User u = tokens.get(r.str("authToken"));
		if (u == null) {
			throw new Http.Status(401);
		}
		return u;
	}

	Geo geo(int id) {
		return geos.stream().filter(g -> g.id == id).findFirst().orElse(null);
	}

	/** Rows with a word starting with each word of the term, shortest (least specific) address first. */
	List<Geo> match(String term) {
		List<String> words = new ArrayList<>();
		for (String word : plain(term).split("[^a-z0-9]+")) {
			if (!word.isEmpty()) {
				words.add(word);
			}
		}
		return geos.stream()
				.filter(g -> !words.isEmpty() && words.stream().allMatch(w -> g.key.contains(" " + w)))
				.sorted(Comparator.comparingInt(g -> g.formatted.length()))
				.collect(Collectors.toList());
	}

	/** Squared distance in degrees, longitude scaled by latitude and wrapped across the antimeridian. */
	static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLng = Math.abs(lng1 - lng2) % 360;
		dLng = Math.min(dLng, 360 - dLng) * Math.cos(Math.toRadians((lat1 + lat2) / 2));
		return (lat1 - lat2) * (lat1 - lat2) + dLng * dLng;
	}

	void mail(String to, String text) {
		String mail = "to " + to + ": " + text;
		outbox.add(mail);
		System.out.println("[outbox] " + mail);
	}
}
