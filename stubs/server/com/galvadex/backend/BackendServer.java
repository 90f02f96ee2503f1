/*
 * Stands in for the app's backend, which cannot be had: app_settings.php, login_api/index_cex.php
 * and login_api/voucher_action.php (their requests arrive AES-encrypted in the form field enc),
 * login_api/getbalance.php and getbalance_cex.php, genrss_ts.php (item feeds), genlocator.php
 * (outlets), users_action.php, event_exhibitors.php, the content pages and the images they name.
 * It serves them on a loopback port from data.json beside this file, keeps the state they change,
 * and keeps every request it is sent (requests(), actions()) for tests to read.
 */
package com.galvadex.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class BackendServer {

	/** One request as received: its path, query and form parameters, and the decrypted enc or JSON body. */
	public static class Request {
		public final String path;
		public final Map<String, String> params;
		public final JsonObject body;

		Request(String path, Map<String, String> params, JsonObject body) {
			this.path = path;
			this.params = params;
			this.body = body;
		}
	}

	// the key and IV of the app's RequestHelper
	private static final String KEY = "REPLACE_WITH_KEY";
	private static final String IV = "fedcba9876543210";
	private static final String[] PROFILE = {"user_id", "card_number", "expiry_date", "class_cd", "nfc_tag_id", "android_id", "name",
			"nric", "other_id", "gender", "birthday", "email", "facebookname", "facebookid", "token_id", "phone_number", "office_phone",
			"house_phone", "nationality", "marital_status", "address", "city", "postcode", "created_at", "updated_at", "platform",
			"state", "location", "is_phone_verified"};
	// the favourite products feed lists the redeemable items of these feeds
	private static final List<String> PRODUCT_FEEDS = List.of("rw_PDR", "rw_INV", "rw_INP");

	private final List<Request> requests = new CopyOnWriteArrayList<Request>();
	private final List<JsonObject> actions = new CopyOnWriteArrayList<JsonObject>();
	private final Map<String, Set<String>> favourites = new HashMap<String, Set<String>>();
	private final Map<String, String> smsCodes = new HashMap<String, String>();
	private final Set<String> verifiedPhones = new HashSet<String>();
	private final Map<String, byte[]> photos = new HashMap<String, byte[]>();
	private final Random random = new Random();

	private final HttpServer server;
	private final String base;
	private final JsonObject data;

	public static BackendServer start() throws IOException {
		return start(Paths.get("stubs/server/com/galvadex/backend/data.json"));
	}

	public static BackendServer start(Path dataFile) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		BackendServer backend = new BackendServer(server, new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
		server.start();
		return backend;
	}

	private BackendServer(HttpServer server, String json) {
		this.server = server;
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		data = JsonParser.parseString(json.replace("{base}", base)).getAsJsonObject();
		server.createContext("/", this::handle);
	}

	/** Scheme and host to set as the app's backend.url. */
	public String url() {
		return base;
	}

	public void stop() {
		server.stop(0);
	}

	public List<Request> requests() {
		return requests;
	}

	/** The rows users_action.php received, in order. */
	public List<JsonObject> actions() {
		return actions;
	}

	public synchronized JsonObject member(String userId) {
		JsonObject member = find("members", "user_id", userId);
		return member == null ? null : member.deepCopy();
	}

	/** The verification code last sent to a phone by reg_tac. */
	public synchronized String smsCode(String phone) {
		return smsCodes.get(phone);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
		JsonObject sent = null;
		String type = "application/json; charset=UTF-8";
		byte[] out;
		try {
			if (name.equals("users_action.php")) {
				sent = JsonParser.parseString(body).getAsJsonObject();
			} else {
				params.putAll(parse(body));
				if (params.containsKey("enc")) sent = decrypt(params.get("enc"));
			}
			String reply;
			switch (name) {
				case "app_settings.php": reply = data.get("settings").toString(); break;
				case "index_cex.php": reply = account(sent).toString(); break;
				case "voucher_action.php": reply = useVoucher(sent).toString(); break;
				case "getbalance.php":
				case "getbalance_cex.php": reply = balance(params).toString(); break;
				case "users_action.php": reply = userActions(sent).toString(); break;
				case "event_exhibitors.php": reply = exhibitors(params.get("event_id")).toString(); break;
				case "genrss_ts.php": reply = feed(params); type = "text/xml; charset=UTF-8"; break;
				case "genlocator.php": reply = outlets(params); type = "text/xml; charset=UTF-8"; break;
				case "intro_friend.2.php": reply = invitePage(params.get("user_id")); type = "text/html; charset=UTF-8"; break;
				default:
					JsonElement page = data.getAsJsonObject("pages").get(name);
					reply = page == null ? null : page.getAsString();
					type = path.startsWith("/img/") ? (name.endsWith(".jpg") ? "image/jpeg" : "image/png") : "text/html; charset=UTF-8";
			}
			out = reply != null ? reply.getBytes(StandardCharsets.UTF_8) : path.startsWith("/img/") ? image(name) : null;
		} catch (Exception e) {
			JsonObject refused = name.equals("users_action.php") ? jsonOf("response", "ERROR") : reply("298", "Invalid request.");
			out = refused.toString().getBytes(StandardCharsets.UTF_8);
		}
		requests.add(new Request(path, params, sent));
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(out == null ? 404 : 200, out == null ? -1 : out.length);
		if (out != null) {
			OutputStream stream = exchange.getResponseBody();
			stream.write(out);
			stream.close();
		}
		exchange.close();
	}

	// hex -> AES/CBC/PKCS5 -> Base64 (with the line breaks Android's Base64.DEFAULT puts in) -> JSON
	private static JsonObject decrypt(String hex) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"),
				new IvParameterSpec(IV.getBytes(StandardCharsets.UTF_8)));
		byte[] base64 = cipher.doFinal(HexFormat.of().parseHex(hex));
		return JsonParser.parseString(new String(Base64.getMimeDecoder().decode(base64), StandardCharsets.UTF_8)).getAsJsonObject();
	}

	/* login_api/index_cex.php, by tag */

	private JsonObject account(JsonObject in) {
		String tag = str(in, "tag");
		JsonObject member = find("members", "user_id", str(in, "user_id"));
		switch (tag) {
			case "cex_login": return login(findByCard(str(in, "card_number")), in, "card number");
			case "cex_login_nric": return login(find("members", "nric", str(in, "nric")), in, "IC No.");
			case "cex_login_otherid": return login(find("members", "other_id", str(in, "other_id")), in, "ID");
			case "mph_facebook":
				member = find("members", "facebookid", str(in, "facebookid"));
				return member == null ? reply("111", "Please complete your registration.") : signIn(member, in, "102");
			case "mph_facebook_register":
				if (find("members", "facebookid", str(in, "facebookid")) != null) return reply("220", "This Facebook account is already registered.");
				if (find("members", "nric", str(in, "nric")) != null) return reply("209", "This IC No. is already registered.");
				member = newMember(in, "name", "nric", "phone_number", "email", "gender", "birthday", "facebookid", "location");
				member.addProperty("facebookname", str(in, "fbname"));
				return signIn(member, in, "110");
			case "member_getProfile":
				return member == null ? reply("201", "Member not found.") : profile("100", "Success", member);
			case "cex_member_edit_profile": return editProfile(member, in);
			case "forgot_pass":
				member = in.has("card_number") ? findByCard(str(in, "card_number")) : find("members", "nric", str(in, "nric"));
				if (member == null || !str(member, "phone_number").equals(str(in, "phone_number"))) {
					return reply("204", "No member matches the details given.");
				}
				member.addProperty("password", String.format("%06d", random.nextInt(1000000)));
				return reply("100", "A new password has been sent to " + str(member, "phone_number") + ".");
			case "cex_link_card": return linkCard(member, in);
			case "reg_tac":
				if (str(in, "phone_number").isEmpty()) return reply("207", "Phone number is required.");
				smsCodes.put(str(in, "phone_number"), String.format("%06d", random.nextInt(1000000)));
				return reply("100", "A verification code has been sent to " + str(in, "phone_number") + ".");
			case "verify_reg_tac":
				if (!str(in, "sms_code").equals(smsCodes.get(str(in, "phone_number")))) return reply("208", "Invalid verification code.");
				verifiedPhones.add(str(in, "phone_number"));
				return reply("100", "Phone number verified.");
			case "cex_register": return register(in);
			case "cex_add_card":
				member = find("members", "session_token", str(in, "session_id"));
				String idKey = in.has("nric") ? "nric" : "other_id";
				if (member == null || !str(member, idKey).equals(str(in, idKey))) {
					return reply("210", "Please login again.");
				}
				return addMerchantCard(member, str(in, "merchant_id")) ? reply("100", "Merchant card added.")
						: reply("211", "You already have this merchant's card.");
			case "member_redeem": return redeem(member, in);
			case "inbox_list":
				if (member == null) return reply("201", "Member not found.");
				JsonObject inbox = reply("100", "Success");
				inbox.add("inbox_list", member.get("inbox"));
				return inbox;
			default: return reply("299", "Unknown request.");
		}
	}

	private JsonObject login(JsonObject member, JsonObject in, String idName) {
		if (member == null || !str(member, "password").equals(str(in, "password"))) {
			return reply(member == null ? "201" : "202", "Invalid " + idName + " or password.");
		}
		return signIn(member, in, "102");
	}

	private JsonObject signIn(JsonObject member, JsonObject in, String code) {
		for (String key : new String[] {"android_id", "token_id", "platform"}) member.addProperty(key, str(in, key));
		JsonObject out = profile(code, "Welcome, " + str(member, "name") + ".", member);
		if (code.equals("102")) {
			member.addProperty("session_token", UUID.randomUUID().toString());
			out.addProperty("session_token", str(member, "session_token"));
		}
		return out;
	}

	private JsonObject profile(String code, String msg, JsonObject member) {
		JsonObject out = reply(code, msg);
		for (String key : PROFILE) out.addProperty(key, str(member, key));
		out.addProperty("profile_pic_ori", photos.containsKey(str(member, "user_id")) ? base + "/img/profile_" + str(member, "user_id") + ".jpg" : "");
		return out;
	}

	private JsonObject editProfile(JsonObject member, JsonObject in) {
		if (member == null) return reply("201", "Member not found.");
		if (in.has("newPassword")) {
			if (!str(member, "password").equals(str(in, "oldPassword"))) return reply("203", "Old password does not match.");
			member.addProperty("password", str(in, "newPassword"));
		}
		for (String key : new String[] {"name", "nric", "email", "phone_number", "house_phone", "office_phone", "nationality", "address",
				"state", "postcode", "city", "marital_status"}) {
			member.addProperty(key, str(in, key));
		}
		try {
			Date birthday = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).parse(str(in, "birthday"));
			member.addProperty("birthday", new SimpleDateFormat("yyyy-MM-dd 00:00:00", Locale.ENGLISH).format(birthday));
		} catch (ParseException e) {
			member.addProperty("birthday", str(in, "birthday"));
		}
		if (in.has("profile_pic")) {
			if (str(in, "profile_pic").isEmpty()) photos.remove(str(member, "user_id"));
			else photos.put(str(member, "user_id"), Base64.getMimeDecoder().decode(str(in, "profile_pic")));
		}
		member.addProperty("updated_at", now());
		return profile("100", "Your profile has been updated.", member);
	}

	private JsonObject linkCard(JsonObject member, JsonObject in) {
		if (member == null) return reply("201", "Member not found.");
		if (findByCard(str(in, "card_number")) != null) return reply("205", "This card is already linked.");
		JsonObject card = find("cards", "number", str(in, "card_number"));
		if (card == null || !str(card, "password").equals(str(in, "password"))) return reply("206", "Invalid card number or password.");
		data.getAsJsonArray("cards").remove(card);
		member.addProperty("points", member.get("points").getAsInt() + card.remove("points").getAsInt());
		card.remove("password");
		card.addProperty("image", base + "/img/card_" + str(card, "merchantId") + ".png");
		member.getAsJsonArray("cards").add(card);
		return reply("102", "Card linked.");
	}

	private JsonObject register(JsonObject in) {
		if (!str(in, "nric").isEmpty() && find("members", "nric", str(in, "nric")) != null
				|| !str(in, "other_id").isEmpty() && find("members", "other_id", str(in, "other_id")) != null) {
			return reply("209", "This IC No. is already registered.");
		}
		JsonObject member = newMember(in, "name", "nric", "other_id", "email", "phone_number", "birthday", "password", "marital_status",
				"nationality", "gender", "race");
		addMerchantCard(member, str(in, "merchant_id"));
		member.addProperty("card_number", str(member.getAsJsonArray("cards").get(0).getAsJsonObject(), "number"));
		member.addProperty("is_phone_verified", verifiedPhones.contains(str(in, "phone_number")) ? "1" : "0");
		member.addProperty("session_token", UUID.randomUUID().toString());
		JsonObject out = profile("100", "Registration successful.", member);
		out.addProperty("session_token", str(member, "session_token"));
		return out;
	}

	private JsonObject newMember(JsonObject in, String... keys) {
		JsonArray members = data.getAsJsonArray("members");
		JsonObject member = new JsonObject();
		member.addProperty("user_id", members.get(members.size() - 1).getAsJsonObject().get("user_id").getAsInt() + 1);
		for (String key : keys) member.addProperty(key, str(in, key));
		// sent as yyyy-MM-dd, kept like the profiles' yyyy-MM-dd HH:mm:ss
		if (!str(in, "birthday").isEmpty()) member.addProperty("birthday", str(in, "birthday") + " 00:00:00");
		member.addProperty("created_at", now());
		member.addProperty("points", 0);
		for (String list : new String[] {"cards", "transactions", "redemptions", "vouchers", "inbox"}) member.add(list, new JsonArray());
		members.add(member);
		return member;
	}

	private boolean addMerchantCard(JsonObject member, String merchantId) {
		JsonObject merchant = find("merchants", "id", merchantId);
		for (JsonElement card : member.getAsJsonArray("cards")) {
			if (str(card.getAsJsonObject(), "merchantId").equals(merchantId)) return false;
		}
		JsonObject card = new JsonObject();
		card.addProperty("number", String.format("6000%04d%05d", member.get("user_id").getAsInt(), member.getAsJsonArray("cards").size() + 1));
		card.addProperty("expiryDate", (Calendar.getInstance().get(Calendar.YEAR) + 3) + "-12-31 00:00:00");
		card.addProperty("cardType", (merchant == null ? "Member" : str(merchant, "name")) + " Card");
		card.addProperty("image", base + "/img/card_" + merchantId + ".png");
		card.addProperty("merchantId", merchantId);
		member.getAsJsonArray("cards").add(card);
		return true;
	}

	private JsonObject redeem(JsonObject member, JsonObject in) {
		JsonObject item = find("items", "id", str(in, "product_code"));
		if (member == null || item == null) return reply("201", member == null ? "Member not found." : "Product not found.");
		int quantity;
		try {
			quantity = Integer.parseInt(str(in, "quantity"));
		} catch (NumberFormatException e) {
			quantity = 0;
		}
		int total = quantity * Integer.parseInt(str(item, "points"));
		if (quantity < 1) return reply("218", "Invalid quantity.");
		if (member.get("points").getAsInt() < total) return reply("212", "You do not have enough points.");
		if (Integer.parseInt(str(item, "left")) < quantity) return reply("213", "Sorry, only " + str(item, "left") + " left.");
		member.addProperty("points", member.get("points").getAsInt() - total);
		item.addProperty("left", String.valueOf(Integer.parseInt(str(item, "left")) - quantity));
		JsonObject redemption = transaction("", str(item, "title"), quantity + ".00", total + ".00", "Order Received",
				base + "/img/" + str(item, "id") + ".png");
		// the app's product history reads redemption times with milliseconds
		redemption.addProperty("createdOn", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH).format(new Date()));
		member.getAsJsonArray("redemptions").add(redemption);
		member.getAsJsonArray("transactions").add(transaction("", "Redeemed " + str(item, "title"), "0.00", "-" + total + ".00", "", ""));
		return reply("100", "Your redemption of " + quantity + " x " + str(item, "title") + " is received and will be delivered to "
				+ str(in, "city") + ".");
	}

	private JsonObject transaction(String expiry, String name, String amount, String points, String status, String image) {
		JsonObject row = jsonOf("createdOn", now());
		row.addProperty("expiryDate", expiry);
		row.addProperty("name", name);
		row.addProperty("formattedAmount", amount);
		row.addProperty("formattedPointTotal", points);
		row.addProperty("shipmentStatus", status);
		row.addProperty("image", image);
		return row;
	}

	/* login_api/voucher_action.php */

	private JsonObject useVoucher(JsonObject in) {
		JsonObject member = find("members", "user_id", str(in, "user_id"));
		JsonObject voucher = null;
		for (JsonElement each : member == null ? new JsonArray() : member.getAsJsonArray("vouchers")) {
			if (str(each.getAsJsonObject(), "refNo").equals(str(in, "refno"))) voucher = each.getAsJsonObject();
		}
		if (!str(in, "tag").equals("use_voucher") || voucher == null) return reply("214", "Voucher not found.");
		if (str(voucher, "statusCode").equals("USED")) return reply("215", "This voucher has been used.");
		if (str(voucher, "endDate").compareTo(today()) < 0) return reply("216", "This voucher has expired.");
		if (!str(voucher, "cc").equals(str(in, "cc"))) return reply("217", "Invalid confirmation code.");
		voucher.addProperty("statusCode", "USED");
		voucher.addProperty("updateTs", now());
		return reply("100", "Voucher used.");
	}

	/* login_api/getbalance.php and getbalance_cex.php */

	private JsonObject balance(Map<String, String> params) throws ParseException {
		JsonObject member = find("members", "user_id", params.get("user_id"));
		if (member == null) return reply("201", "Member not found.");
		JsonObject out = reply("100", "Success");
		out.add("cards", member.get("cards"));
		out.addProperty("availablePoints", str(member, "points"));
		// points earned that expire within the next 30 days
		int expiring = 0;
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		for (JsonElement each : member.getAsJsonArray("transactions")) {
			String expiry = str(each.getAsJsonObject(), "expiryDate");
			double points = Double.parseDouble(str(each.getAsJsonObject(), "formattedPointTotal"));
			long left = expiry.isEmpty() ? -1 : format.parse(expiry).getTime() - System.currentTimeMillis();
			if (points > 0 && left > 0 && left < 30L * 86400000) expiring += (int) points;
		}
		out.addProperty("expirySoonPoints", String.valueOf(expiring));
		out.addProperty("expirySoonDuration", "30 days");
		out.add("activeTransactions", member.get("transactions"));
		out.add("productRedemptions", member.get("redemptions"));
		JsonArray vouchers = new JsonArray();
		for (JsonElement each : member.getAsJsonArray("vouchers")) {
			JsonObject voucher = each.getAsJsonObject().deepCopy();
			voucher.remove("cc");
			if ("1".equals(params.get("show_expired")) || str(voucher, "endDate").compareTo(today()) >= 0) vouchers.add(voucher);
		}
		out.add("vouchers", vouchers);
		return out;
	}

	/* users_action.php: favourites and logged actions */

	private JsonObject userActions(JsonObject batch) {
		for (JsonElement each : batch.getAsJsonArray("data")) {
			JsonObject row = each.getAsJsonObject();
			actions.add(row);
			String action = str(row, "action_cd");
			if (action.equals("rss_fav") || action.equals("outlet_fav")) {
				Set<String> kept = favourites.computeIfAbsent(str(row, "user_id"), k -> new HashSet<String>());
				if (str(row, "cnt").equals("1")) kept.add(str(row, "item_id"));
				else kept.remove(str(row, "item_id"));
			}
		}
		JsonObject out = jsonOf("response", "OK");
		out.addProperty("refno", str(batch, "refno"));
		return out;
	}

	/* genrss_ts.php */

	private String feed(Map<String, String> params) {
		String feedId = params.getOrDefault("feed_id", "");
		String loc = params.getOrDefault("loc_cat", "");
		Set<String> favs = favourites.getOrDefault(params.getOrDefault("user_id", ""), new HashSet<String>());
		List<JsonObject> found = new ArrayList<JsonObject>();
		for (JsonElement each : data.getAsJsonArray("items")) {
			JsonObject item = each.getAsJsonObject();
			List<JsonObject> outlets = outletsOf(item);
			boolean match;
			if (params.containsKey("pid")) {
				match = str(item, "id").equals(params.get("pid"));
			} else {
				match = (str(item, "feed").equals(feedId) || feedId.equals("rw_PDR") && PRODUCT_FEEDS.contains(str(item, "feed")))
						&& matches(str(item, "category"), params.get("vch_cat_id")) && matches(str(item, "event"), params.get("vch_event_id"))
						&& contains(params.get("q"), str(item, "title"), str(item, "subtitle"), str(item, "desc"))
						&& (!"true".equals(params.get("fav_only")) || favs.contains(str(item, "id")));
				boolean sold = !params.containsKey("seller_id"), located = loc.isEmpty() || loc.equals("MY") || loc.equals("NBY");
				for (JsonObject outlet : outlets) {
					sold |= str(outlet, "id").equals(params.get("seller_id"));
					located |= str(outlet, "loc").equals(loc);
				}
				match &= sold && located;
			}
			if (match) found.add(item);
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel>");
		element(xml, "totalresultCount", String.valueOf(found.size()));
		for (JsonObject item : page(found, params)) {
			String id = str(item, "id");
			xml.append("<item>");
			element(xml, "Id", id);
			element(xml, "feed_id", feedId.isEmpty() ? str(item, "feed") : feedId);
			element(xml, "category", str(item, "category"));
			StringBuilder sellers = new StringBuilder();
			for (JsonObject outlet : outletsOf(item)) {
				element(xml, "GPSName", str(outlet, "name"));
				element(xml, "lat", str(outlet, "lat"));
				element(xml, "long", str(outlet, "lon"));
				sellers.append(sellers.length() > 0 ? "|" : "").append(seller(outlet));
			}
			JsonObject merchant = find("merchants", "id", str(item, "merchant"));
			element(xml, "strDt", str(item, "start"));
			element(xml, "expDt", str(item, "end"));
			element(xml, "state", str(item, "feed"));
			element(xml, "title", str(item, "title"));
			element(xml, "subtitle", str(item, "subtitle"));
			element(xml, "link", "http://api.example/p/" + id);
			element(xml, "pubDate", rfc822(str(item, "pub")));
			xml.append("<description><![CDATA[").append(str(item, "desc")).append("]]></description>");
			element(xml, "emb_url", base + "/img/" + id + ".png");
			element(xml, "tn", base + "/img/" + id + "_tn.png");
			element(xml, "priority", str(item, "priority"));
			element(xml, "featured_ind", str(item, "featured"));
			element(xml, "gallerydata", "{\"path\":\"" + base + "/img/\",\"image\":[\"" + id + "_1.png\",\"" + id + "_2.png\"]}");
			element(xml, "merchant_info", merchant == null ? ""
					: str(merchant, "id") + ";" + str(merchant, "name") + ";" + base + "/img/" + str(merchant, "id") + ".png;" + outletsOf(item).size() + " outlets");
			element(xml, "seller_info", merchant == null ? sellers.toString() : "");
			element(xml, "event_start_dt", str(item, "event_start"));
			element(xml, "event_end_dt", str(item, "event_end"));
			element(xml, "rdm_point", str(item, "points"));
			element(xml, "credit", str(item, "price"));
			element(xml, "redeem_points_button_cd", str(item, "buy"));
			element(xml, "fav_cd", favs.contains(id) ? "Y" : "N");
			element(xml, "left_cnt", str(item, "left").isEmpty() ? "0" : str(item, "left"));
			xml.append("</item>");
		}
		return xml.append("</channel></rss>").toString();
	}

	private String seller(JsonObject outlet) {
		return str(outlet, "id") + ";" + str(outlet, "name") + ";" + base + "/img/" + str(outlet, "id") + "_tn.png;"
				+ str(outlet, "l1") + ", " + str(outlet, "l2");
	}

	private List<JsonObject> outletsOf(JsonObject item) {
		List<JsonObject> outlets = new ArrayList<JsonObject>();
		for (JsonElement each : data.getAsJsonArray("outlets")) {
			JsonObject outlet = each.getAsJsonObject();
			if (item.has("outlets") ? item.getAsJsonArray("outlets").contains(outlet.get("id")) : str(outlet, "merchant").equals(str(item, "merchant"))) {
				outlets.add(outlet);
			}
		}
		return outlets;
	}

	/* genlocator.php */

	private String outlets(Map<String, String> params) {
		String loc = params.getOrDefault("loc_cat", "");
		double lat = number(params.get("lat")), lon = number(params.get("lon"));
		Set<String> favs = favourites.getOrDefault(params.getOrDefault("user_id", ""), new HashSet<String>());
		final Map<JsonObject, Double> found = new LinkedHashMap<JsonObject, Double>();
		for (JsonElement each : data.getAsJsonArray("outlets")) {
			JsonObject outlet = each.getAsJsonObject();
			if (matches(str(outlet, "id"), params.get("id")) && matches(str(outlet, "merchant"), params.get("merchant_id"))
					&& contains(params.get("q"), str(outlet, "name"), str(outlet, "l1"), str(outlet, "l2"))
					&& matches(str(outlet, "tag"), params.get("category"))
					&& (!"true".equals(params.get("cex_merchant_only")) || str(outlet, "typ").equals("AC") || str(outlet, "typ").equals("ME"))
					&& (loc.isEmpty() || loc.equals("MY") || loc.equals("NBY") || str(outlet, "loc").equals(loc))
					&& (!"true".equals(params.get("fav_only")) || favs.contains(str(outlet, "id")))) {
				found.put(outlet, lat == 0 && lon == 0 ? 0 : distance(lat, lon, outlet.get("lat").getAsDouble(), outlet.get("lon").getAsDouble()));
			}
		}
		List<JsonObject> sorted = new ArrayList<JsonObject>(found.keySet());
		if ("true".equals(params.get("use_gps")) || loc.equals("NBY")) sorted.sort(Comparator.comparing(found::get));
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Branches>");
		element(xml, "totalresultCount", String.valueOf(sorted.size()));
		for (JsonObject outlet : page(sorted, params)) {
			String id = str(outlet, "id");
			xml.append("<Branch>");
			element(xml, "Id", id);
			element(xml, "merchant_id", str(outlet, "merchant"));
			element(xml, "Typ", str(outlet, "typ"));
			element(xml, "Nm", str(outlet, "name"));
			element(xml, "Lat", str(outlet, "lat"));
			element(xml, "Lon", str(outlet, "lon"));
			element(xml, "L1", str(outlet, "l1"));
			element(xml, "L2", str(outlet, "l2"));
			element(xml, "Pc", str(outlet, "pc"));
			element(xml, "St", str(outlet, "st"));
			element(xml, "Tel", str(outlet, "tel"));
			element(xml, "Fax", str(outlet, "fax"));
			element(xml, "Img", base + "/img/" + id + ".png");
			element(xml, "ImgThumb", base + "/img/" + id + "_tn.png");
			element(xml, "Tag", str(outlet, "tag"));
			element(xml, "ExtraInfo", str(outlet, "extra"));
			xml.append("<descs><![CDATA[").append(str(outlet, "desc")).append("]]></descs>");
			element(xml, "feature_cd", str(outlet, "featured"));
			element(xml, "status_cd", "A");
			element(xml, "distance", String.format(Locale.ROOT, "%.2f", found.get(outlet)));
			element(xml, "fav_cd", favs.contains(id) ? "Y" : "N");
			element(xml, "gallery", "{\"path\":\"" + base + "/img/\",\"images\":[\"" + id + "_1.png\",\"" + id + "_2.png\"]}");
			xml.append("</Branch>");
		}
		return xml.append("</Branches>").toString();
	}

	// km between two coordinates on a sphere of the earth's mean radius
	private static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/* event_exhibitors.php and the pages */

	private JsonObject exhibitors(String eventId) {
		JsonObject event = find("items", "id", eventId);
		if (event == null || !str(event, "feed").equals("rw_EVT")) return reply("201", "Event not found.");
		JsonArray list = new JsonArray();
		for (JsonObject outlet : outletsOf(event)) {
			JsonObject exhibitor = jsonOf("id", str(outlet, "id"));
			exhibitor.addProperty("name", str(outlet, "name"));
			exhibitor.addProperty("address", str(outlet, "l1") + ", " + str(outlet, "l2"));
			exhibitor.addProperty("image", base + "/img/" + str(outlet, "id") + "_tn.png");
			list.add(exhibitor);
		}
		JsonObject out = reply("100", "Success");
		out.add("exhibitors", list);
		return out;
	}

	private String invitePage(String userId) {
		JsonObject member = find("members", "user_id", userId);
		return "<html><body><h3>Invite your friends</h3><p>" + (member == null ? "Log in to get your invite code."
				: "Friends who join with the code CE" + str(member, "user_id") + " earn you 100 points, " + str(member, "name") + ".") + "</p></body></html>";
	}

	// a profile photo sent by edit profile, else a plain PNG coloured by its name
	private byte[] image(String name) throws IOException {
		if (name.startsWith("profile_")) return photos.get(name.substring(8, name.length() - 4));
		BufferedImage image = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 160; x++) {
			for (int y = 0; y < 90; y++) image.setRGB(x, y, name.hashCode() & 0x7F7F7F | 0x404040);
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	/* helpers */

	private static <T> List<T> page(List<T> list, Map<String, String> params) {
		int start = (int) number(params.get("limit_start"));
		int count = params.containsKey("limit_dur") ? (int) number(params.get("limit_dur")) : list.size();
		return list.subList(Math.min(start, list.size()), Math.min(start + count, list.size()));
	}

	private JsonObject find(String list, String key, String value) {
		for (JsonElement each : data.getAsJsonArray(list)) {
			if (value != null && !value.isEmpty() && str(each.getAsJsonObject(), key).equals(value)) return each.getAsJsonObject();
		}
		return null;
	}

	// the member holding this card, whether it is the main card or a linked one
	private JsonObject findByCard(String number) {
		for (JsonElement member : data.getAsJsonArray("members")) {
			for (JsonElement card : member.getAsJsonObject().getAsJsonArray("cards")) {
				if (str(card.getAsJsonObject(), "number").equals(number)) return member.getAsJsonObject();
			}
		}
		return find("members", "card_number", number);
	}

	private static boolean matches(String value, String wanted) {
		return wanted == null || wanted.isEmpty() || value.equals(wanted);
	}

	private static boolean contains(String query, String... texts) {
		if (query == null || query.trim().isEmpty()) return true;
		for (String text : texts) {
			if (text.toLowerCase(Locale.ENGLISH).contains(query.trim().toLowerCase(Locale.ENGLISH))) return true;
		}
		return false;
	}

	private static double number(String value) {
		try {
			return value == null ? 0 : Double.parseDouble(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String str(JsonObject object, String key) {
		JsonElement value = object == null ? null : object.get(key);
		return value == null || value.isJsonNull() ? "" : value.isJsonPrimitive() ? value.getAsString() : value.toString();
	}

	private static void element(StringBuilder xml, String name, String text) {
		xml.append('<').append(name).append('>')
				.append(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
				.append("</").append(name).append('>');
	}

	private static Map<String, String> parse(String form) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (form == null || form.isEmpty()) return params;
		for (String pair : form.split("&")) {
			int at = pair.indexOf('=');
			params.put(URLDecoder.decode(at < 0 ? pair : pair.substring(0, at), StandardCharsets.UTF_8),
					at < 0 ? "" : URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
		}
		return params;
	}

	private static JsonObject jsonOf(String key, String value) {
		JsonObject object = new JsonObject();
		object.addProperty(key, value);
		return object;
	}

	private static JsonObject reply(String code, String msg) {
		JsonObject out = jsonOf("code", code);
		out.addProperty("msg", msg);
		return out;
	}

	private static String rfc822(String time) {
		try {
			SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
			SimpleDateFormat out = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
			in.setTimeZone(TimeZone.getTimeZone("Asia/Kuala_Lumpur"));
			out.setTimeZone(in.getTimeZone());
			return out.format(in.parse(time));
		} catch (ParseException e) {
			throw new IllegalStateException("bad pub date in data.json: " + time, e);
		}
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
	}

	private static String today() {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());
	}
}
