/*
 * Stand-in replacement for the app's web service (the <name>.php endpoints PelleVikWS calls): an
 * HTTP server on 127.0.0.1 that does each endpoint's work on the in-memory Store.
 */
package stubs.webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import static stubs.webservice.Http.obj;

public final class WebService {

	/** Endpoint prefixes of the report kinds, each with its first report code (lost_found serves 1 and 2). */
	private static final String[] KIND_PREFIXES = {"lost_found_", "donation_", "reproduction_"};
	private static final int[] KINDS = {1, 3, 5};
	private static final Comparator<Store.Pet> OLDEST = Comparator.comparing(Store.Pet::date)
			.thenComparing(p -> p.created).thenComparingInt(p -> p.id);
	private static final Comparator<Store.Pet> NEWEST = OLDEST.reversed();

	private final Store store = new Store();
	private final HttpServer server;
	private final ExecutorService executor;
	private final String url;

	private WebService() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		executor = Executors.newCachedThreadPool(task -> {
			Thread thread = new Thread(task, "web-service");
			thread.setDaemon(true);
			return thread;
		});
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** Starts a new, empty service on 127.0.0.1 at a free port. */
	public static WebService start() {
		try {
			return new WebService();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The base URL, ending in "/", for the system property pellevik.ws.url. */
	public String url() {
		return url;
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** The mails sent so far, each "to <email>: <text>". */
	public List<String> outbox() {
		synchronized (store) {
			return new ArrayList<>(store.outbox);
		}
	}

	/** The access log: each request's method and URI, as a server or a proxy on the way writes them down. */
	public List<String> accessLog() {
		synchronized (store) {
			return new ArrayList<>(store.accessLog);
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		int code = 200;
		byte[] body = new byte[0];
		String type = "application/json; charset=utf-8";
		try {
			Http request = new Http(exchange);
			Object answer;
			synchronized (store) {
				store.accessLog.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
				answer = route(exchange.getRequestURI().getPath().substring(1), request);
			}
			if (answer instanceof byte[]) {
				body = (byte[]) answer;
				type = "image/jpeg";
			} else if (answer instanceof String) {
				body = ((String) answer).getBytes(StandardCharsets.UTF_8);
				type = "text/plain; charset=utf-8";
			} else {
				body = Http.json(answer).getBytes(StandardCharsets.UTF_8);
			}
		} catch (Http.Status status) {
			code = status.code;
		} catch (RuntimeException e) {
			e.printStackTrace();
			code = 500;
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			exchange.getResponseBody().write(body);
		}
		exchange.close();
	}

	private Object route(String path, Http r) {
		if (path.matches("pictures/\\d+\\.jpg")) {
			byte[] picture = store.pictures.get(Integer.valueOf(path.replaceAll("\\D", "")));
			if (picture == null) {
				throw new Http.Status(404);
			}
			return picture;
		}
		switch (path) {
		case "user_account_create.php":
			return accountCreate(r);
		case "user_account_login.php":
			return accountLogin(r);
		case "user_account_get.php":
			return accountGet(r);
		case "user_account_update.php":
			return accountUpdate(r);
		case "user_change_password.php":
			return changePassword(r);
		case "user_recover_password.php":
			return recoverPassword(r);
		case "user_account_logoff.php":
			if (store.tokens.remove(r.str("authToken")) == null) {
				throw new Http.Status(401);
			}
			return obj();
		case "user_facebook_login.php":
		case "user_googleplus_login.php":
			return socialLogin(r);
		case "geoaddress_get.php":
			return geoGet(r);
		case "geoaddress_suggest.php":
			return geoSuggest(r);
		case "user_saved_search_save.php":
			return searchSave(r);
		case "user_saved_search_list.php":
			return searchList(r);
		case "user_saved_search_get.php":
			return searchGet(r);
		case "user_saved_search_delete.php":
			store.searches.remove(search(r));
			return obj();
		}
		for (int i = 0; i < KINDS.length; i++) {
			if (path.startsWith(KIND_PREFIXES[i]) && path.endsWith(".php")) {
				switch (path.substring(KIND_PREFIXES[i].length(), path.length() - 4)) {
				case "create":
					return petSave(r, KINDS[i], false);
				case "update":
					return petSave(r, KINDS[i], true);
				case "list":
					return petList(r, KINDS[i], false);
				case "user_list":
					return petList(r, KINDS[i], true);
				case "get":
					return petGet(r, KINDS[i]);
				case "contact":
					return petContact(r, KINDS[i]);
				}
			}
		}
		throw new Http.Status(404);
	}

	// Accounts

	private Object accountCreate(Http r) {
		String email = r.str("email");
		if (store.user(email) != null) {
			throw new Http.Status(403);
		}
		String name = r.str("name"), password = r.str("password"), lang = r.str("lang");
		Integer gender = r.optInt("gender");
		LocalDate birthday = r.date("birthday");
		Store.User u = store.newUser(email, name, lang);
		u.password = password;
		u.gender = gender;
		u.birthday = birthday;
		return store.newToken(u);
	}

	private Object accountLogin(Http r) {
		Store.User u = store.user(r.str("email"));
		if (u == null || u.password == null || !u.password.equals(r.str("password"))) {
			throw new Http.Status(401);
		}
		return store.newToken(u);
	}

	private Object accountGet(Http r) {
		Store.User u = store.auth(r);
		return obj("data", obj("id", u.id, "email", u.email, "name", u.name, "lang", u.lang, "phone", u.phone,
				"gender", u.gender, "birthday", u.birthday, "showPhone", u.showPhone, "createdDate", u.created));
	}

	/** The form is the whole profile: an absent phone, gender or birthday clears it. */
	private Object accountUpdate(Http r) {
		Store.User u = store.auth(r);
		String name = r.str("name"), lang = r.str("lang");
		boolean showPhone = r.bool("showPhone");
		Integer gender = r.optInt("gender");
		LocalDate birthday = r.date("birthday");
		u.name = name;
		u.lang = lang;
		u.showPhone = showPhone;
		u.phone = r.opt("phone");
		u.gender = gender;
		u.birthday = birthday;
		return obj("id", u.id);
	}

	private Object changePassword(Http r) {
		Store.User u = store.auth(r);
		String newPassword = r.str("newPassword");
		if (u.password == null || !u.password.equals(r.str("oldPassword"))) {
			throw new Http.Status(403);
		}
		u.password = newPassword;
		return obj("id", u.id);
	}

	/** Sets a new random password and mails it. */
	private Object recoverPassword(Http r) {
		Store.User u = store.user(r.str("email"));
		if (u == null) {
			throw new Http.Status(404);
		}
		u.password = UUID.randomUUID().toString().substring(0, 8);
		store.mail(u.email, "Password reset. Your new password is " + u.password);
		return obj();
	}

	/** The sign-in stand-ins' access token is "stand-in-token:" + e-mail; the user is found or created by it. */
	private Object socialLogin(Http r) {
		String prefix = "stand-in-token:", token = r.str("accessToken");
		String email = token.startsWith(prefix) ? token.substring(prefix.length()).trim() : "";
		if (email.isEmpty()) {
			throw new Http.Status(401);
		}
		Store.User u = store.user(email);
		if (u == null) {
			u = store.newUser(email, email.replaceAll("@.*", ""), r.language == null ? "pt_BR" : r.language);
		}
		return obj("data", obj("email", u.email, "authToken", store.newToken(u)));
	}

	// Geo addresses

	private Object geoGet(Http r) {
		Store.Geo g;
		if (r.opt("term") != null) {
			List<Store.Geo> found = store.match(r.str("term"));
			g = found.isEmpty() ? null : found.get(0);
		} else {
			g = store.geo(r.integer("id"));
		}
		if (g == null) {
			throw new Http.Status(404);
		}
		return obj("data", obj("id", g.id, "formattedAddress", g.formatted, "latitude", g.lat, "longitude", g.lng,
				"latitudeNe", g.latNe, "longitudeNe", g.lngNe, "latitudeSw", g.latSw, "longitudeSw", g.lngSw,
				"state", g.state, "city", g.city, "neighborhood", g.neighborhood));
	}

	private Object geoSuggest(Http r) {
		List<Store.Geo> found = store.match(r.str("term"));
		Double lat = r.optDbl("lat"), lng = r.optDbl("lng");
		if (lat != null && lng != null) {
			found.sort(Comparator.comparingDouble(g -> Store.distance(lat, lng, g.lat, g.lng)));
		}
		return found.stream().limit(10)
				.map(g -> obj("id", g.id, "label", g.formatted, "lat", g.lat, "lng", g.lng))
				.collect(Collectors.toList());
	}

	// Reports

	private static boolean ofKind(Store.Pet p, int kind) {
		return kind == 1 ? p.report <= 2 : p.report == kind;
	}

	/** A filter value; null or 0 means any. */
	private static boolean any(Integer filter, int value) {
		return filter == null || filter == 0 || filter == value;
	}

	private Store.Pet pet(Http r, int kind) {
		int id = r.integer("id");
		return store.pets.stream().filter(p -> p.id == id && ofKind(p, kind)).findFirst()
				.orElseThrow(() -> new Http.Status(404));
	}

	private String picture(int id) {
		return id == 0 ? null : url + "pictures/" + id + ".jpg";
	}

	/** The public share link: /perdido|encontrado|doacao|reproducao/<slug>/<id> on the site. */
	private static String shareUrl(Store.Pet p) {
		String site = System.getProperty("pellevik.site.url", "http://www.animal-board.example/");
		String kind = p.report == 1 ? "perdido" : p.report == 2 ? "encontrado" : p.report == 3 ? "doacao" : "reproducao";
		String slug = Store.plain(p.categoryName + " " + (p.breedName == null ? "" : p.breedName) + " "
				+ (p.geo.neighborhood == null ? p.geo.city : p.geo.neighborhood)).replaceAll("[^a-z0-9]+", "-")
				.replaceAll("^-|-$", "");
		return site + (site.endsWith("/") ? "" : "/") + kind + "/" + slug + "/" + p.id;
	}

	/** Create (status 1, 1 to 3 pictures) or update by the owner; absent gender or breed clears it. */
	private Object petSave(Http r, int kind, boolean update) {
		Store.User u = store.auth(r);
		Store.Pet p = update ? pet(r, kind) : new Store.Pet();
		if (update && p.owner != u) {
			throw new Http.Status(403);
		}
		int report = kind == 1 ? r.integer("report") : kind;
		int status = update ? r.integer("status") : 1;
		int category = r.integer("petCategoryId");
		String categoryName = r.str("petCategoryName"), description = r.str("description").trim();
		Store.Geo geo = store.geo(r.integer("geoAddressId"));
		Integer breed = r.optInt("petBreedId"), gender = r.optInt("gender");
		String breedName = breed == null || breed == 0 ? null : r.str("petBreedName");
		LocalDate date = kind == 1 ? r.date(r.opt("petDate") != null ? "petDate" : "lostFoundDate") : null;
		int pictures = update ? 1 : r.files.size();
		if ((kind == 1 && (report > 2 || report < 1 || date == null)) || status < 1 || status > 3 || category < 1
				|| geo == null || (gender != null && (gender < 0 || gender > 2)) || (kind == 5 && any(gender, 0))
				|| pictures < 1 || pictures > 3) {
			throw new Http.Status(400);
		}
		if (!update) {
			List<BufferedImage> images = new ArrayList<>();
			for (byte[] file : r.files) {
				images.add(image(file));
			}
			p.id = store.pets.size() + 1;
			p.owner = u;
			for (byte[] file : r.files) {
				p.pictureIds.add(store.picture(file));
			}
			p.thumbId = store.picture(thumbnail(images.get(0)));
			store.pets.add(p);
		}
		p.report = report;
		p.status = status;
		p.categoryId = category;
		p.categoryName = categoryName;
		p.breedId = breedName == null ? 0 : breed;
		p.breedName = breedName;
		p.gender = gender == null ? 0 : gender;
		p.lostFoundDate = date;
		p.description = description;
		p.geo = geo;
		return obj("id", p.id);
	}

	private static BufferedImage image(byte[] file) {
		try {
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(file));
			if (image == null) {
				throw new Http.Status(400);
			}
			return image;
		} catch (IOException e) {
			throw new Http.Status(400);
		}
	}

	/** A JPEG 160 px wide. */
	private static byte[] thumbnail(BufferedImage image) {
		int width = 160, height = Math.max(1, image.getHeight() * width / image.getWidth());
		BufferedImage thumb = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = thumb.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(image, 0, 0, width, height, null);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(thumb, "jpg", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	/**
	 * Public lists: status 1 inside the bounding box (across the antimeridian when lngSw > lngNe), in the
	 * given order ("newest", the default, "oldest" or "nearest" to the box's centre). The owner's lists:
	 * by token, newest first. Both paged from page 0, with the total count.
	 */
	private Object petList(Http r, int kind, boolean mine) {
		Store.User u = mine ? store.auth(r) : null;
		int page = r.integer("page"), size = r.integer("pageSize");
		Integer report = kind == 1 && !mine ? Integer.valueOf(r.integer("report")) : r.optInt("report");
		Integer status = mine ? r.optInt("status") : Integer.valueOf(1), category = r.optInt("category");
		Integer breed = mine ? null : r.optInt("breed"), gender = r.optInt("gender");
		LocalDate ini = r.date("dateIni"), end = r.date("dateEnd");
		if (page < 0 || size < 1) {
			throw new Http.Status(400);
		}
		Stream<Store.Pet> pets = store.pets.stream().filter(p -> ofKind(p, kind) && any(report, p.report)
				&& any(status, p.status) && any(category, p.categoryId) && any(breed, p.breedId)
				&& any(gender, p.gender) && (ini == null || !p.date().isBefore(ini))
				&& (end == null || !p.date().isAfter(end)));
		if (mine) {
			pets = pets.filter(p -> p.owner == u).sorted(NEWEST);
		} else {
			double latSw = r.dbl("latSw"), latNe = r.dbl("latNe"), lngSw = r.dbl("lngSw"), lngNe = r.dbl("lngNe");
			double lat = (latSw + latNe) / 2, lng = (lngSw + lngNe + (lngSw > lngNe ? 360 : 0)) / 2;
			String order = r.params.getOrDefault("order", "");
			pets = pets.filter(p -> p.geo.lat >= latSw && p.geo.lat <= latNe && (lngSw <= lngNe
					? p.geo.lng >= lngSw && p.geo.lng <= lngNe : p.geo.lng >= lngSw || p.geo.lng <= lngNe))
					.sorted(order.equals("oldest") ? OLDEST : order.equals("nearest")
							? Comparator.<Store.Pet>comparingDouble(p -> Store.distance(lat, lng, p.geo.lat, p.geo.lng))
									.thenComparing(NEWEST)
							: NEWEST);
		}
		List<Store.Pet> all = pets.collect(Collectors.toList());
		return obj("count", all.size(), "list", all.stream().skip((long) page * size).limit(size).map(p -> {
			Map<String, Object> item = obj("id", p.id, "report", p.report, "status", p.status,
					"petCategoryName", p.categoryName, "petBreedName", p.breedName, "gender", p.gender,
					"state", p.geo.state, "city", p.geo.city, "neighborhood", p.geo.neighborhood, "lat", p.geo.lat,
					"lng", p.geo.lng, "thumbUrl", picture(p.thumbId), "createdDate", p.created);
			if (p.report <= 2) {
				item.put("lostFoundDate", p.lostFoundDate);
			}
			return item;
		}).collect(Collectors.toList()));
	}

	/** One report; contactPhone only when the owner shows the phone. */
	private Object petGet(Http r, int kind) {
		Store.Pet p = pet(r, kind);
		Map<String, Object> data = obj("id", p.id, "userId", p.owner.id, "report", p.report, "status", p.status,
				"petCategoryId", p.categoryId, "petCategoryName", p.categoryName, "petBreedId", p.breedId,
				"petBreedName", p.breedName, "gender", p.gender, "description", p.description,
				"geoAddressId", p.geo.id, "state", p.geo.state, "city", p.geo.city,
				"neighborhood", p.geo.neighborhood, "latitude", p.geo.lat, "longitude", p.geo.lng,
				"createdDate", p.created, "thumbUrl", picture(p.thumbId), "url", shareUrl(p),
				"pictures", p.pictureIds.stream().map(this::picture).collect(Collectors.toList()));
		if (p.report <= 2) {
			data.put("lostFoundDate", p.lostFoundDate);
		}
		if (p.owner.showPhone && p.owner.phone != null) {
			data.put("contactPhone", p.owner.phone);
		}
		return obj("data", data);
	}

	/** Mails the message to the report's owner. */
	private Object petContact(Http r, int kind) {
		Store.Pet p = pet(r, kind);
		String name = r.str("name"), phone = r.str("phone"), email = r.str("email");
		store.mail(p.owner.email, "Message from " + name + " <" + email + ">, phone " + phone + ", about "
				+ shareUrl(p) + ": " + r.params.getOrDefault("message", ""));
		return obj("id", p.id);
	}

	// Saved searches

	/** The owner's saved search by id: 404 when there is none, 403 when another user's. */
	private Store.Search search(Http r) {
		Store.User u = store.auth(r);
		int id = r.integer("id");
		Store.Search s = store.searches.stream().filter(x -> x.id == id).findFirst()
				.orElseThrow(() -> new Http.Status(404));
		if (s.owner != u) {
			throw new Http.Status(403);
		}
		return s;
	}

	/** Create, or replace by id; an update whose four bounds are all 0 (or NaN) keeps the stored ones. */
	private Object searchSave(Http r) {
		Store.Search s = new Store.Search();
		s.owner = store.auth(r);
		s.title = r.str("title");
		s.report = r.integer("report");
		s.sort = r.str("sort");
		s.sendEmail = r.bool("sendEmail");
		s.latNe = r.dbl("latitudeNe");
		s.lngNe = r.dbl("longitudeNe");
		s.latSw = r.dbl("latitudeSw");
		s.lngSw = r.dbl("longitudeSw");
		s.categoryId = r.optInt("petCategoryId");
		s.categoryName = s.categoryId == null ? null : r.opt("petCategoryName");
		s.breedId = r.optInt("petBreedId");
		s.breedName = s.breedId == null ? null : r.opt("petBreedName");
		s.gender = r.optInt("gender");
		s.dateIni = r.date("dateIni");
		s.dateEnd = r.date("dateEnd");
		if (s.report < 1 || s.report > 5 || s.report == 4) {
			throw new Http.Status(400);
		}
		if (r.opt("id") == null) {
			s.id = store.nextSearchId();
			store.searches.add(s);
		} else {
			Store.Search old = search(r);
			s.id = old.id;
			s.created = old.created;
			if (Stream.of(s.latNe, s.lngNe, s.latSw, s.lngSw).allMatch(d -> d == 0 || d.isNaN())) {
				s.latNe = old.latNe;
				s.lngNe = old.lngNe;
				s.latSw = old.latSw;
				s.lngSw = old.lngSw;
			}
			store.searches.set(store.searches.indexOf(old), s);
		}
		return obj("id", s.id);
	}

	private Object searchList(Http r) {
		Store.User u = store.auth(r);
		return obj("list", store.searches.stream().filter(s -> s.owner == u)
				.sorted(Comparator.comparingInt((Store.Search s) -> s.id).reversed())
				.map(s -> obj("id", s.id, "title", s.title, "report", s.report, "petCategoryId", s.categoryId,
						"petCategoryName", s.categoryName, "petBreedId", s.breedId, "petBreedName", s.breedName,
						"createdDate", s.created))
				.collect(Collectors.toList()));
	}

	private Object searchGet(Http r) {
		Store.Search s = search(r);
		return obj("data", obj("id", s.id, "title", s.title, "report", s.report,
				"petCategoryId", s.categoryId == null ? 0 : s.categoryId, "petCategoryName", s.categoryName,
				"petBreedId", s.breedId, "petBreedName", s.breedName, "gender", s.gender == null ? 0 : s.gender,
				"dateIni", s.dateIni, "dateEnd", s.dateEnd, "sort", s.sort, "sendEmail", s.sendEmail,
				"createdDate", s.created, "latitudeNe", s.latNe, "longitudeNe", s.lngNe, "latitudeSw", s.latSw,
				"longitudeSw", s.lngSw));
	}
}
