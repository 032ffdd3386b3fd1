/*
 * Replacement backend, venues (own code, stands in for the app's server): the venues of the data
 * file venues.json beside this file (position, password, super/linked venues, pictures), with
 * per-user favourites and recent venues, nearby by distance, search by name and popular by
 * activity, all in memory.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Venues {
	public static class Place {
		public int id, creatorId, parent;
		public String name, creatorNickname, password, token;
		public double lat, lng;
		public boolean superVenue, hideNearBy, hideUserChannels, hideGlobalChannels, channelView;
		public String splash, welcome, homeBg, homeLogo;
		/** Activity: the conversation side adds messages and likes; visits count setCurrentVenue. */
		public int numMessages, numLikes, visits;
	}

	static final Map<Integer, Place> places = new ConcurrentHashMap<Integer, Place>();
	static final Map<Integer, List<Integer>> favorites = new ConcurrentHashMap<Integer, List<Integer>>();
	static final Map<Integer, LinkedList<Integer>> recent = new ConcurrentHashMap<Integer, LinkedList<Integer>>();

	public static Place venue(int venueId) {
		return places.get(venueId);
	}

	/** Whether this auth token (as verifyVenuePassword gave it, any "#..." suffix ignored) opens the venue. */
	public static boolean allowed(int venueId, String authToken) {
		Place p = places.get(venueId);
		return p != null && (p.password == null || authToken != null && p.token.equals(authToken.split("#")[0]));
	}

	/** Loads the venues again from the data file; their owners become users (call after Accounts.reset). */
	public static synchronized void reset() {
		places.clear();
		favorites.clear();
		recent.clear();
		try {
			String dir = System.getProperty("backend.dir", "stubs/backend");
			JSONArray list = new JSONArray(new String(Files.readAllBytes(Paths.get(dir, "venues.json")), "UTF-8"));
			for (int i = 0; i < list.length(); i++) {
				JSONObject o = list.getJSONObject(i);
				Place p = new Place();
				p.id = o.getInt("id");
				p.name = o.getString("name");
				p.lat = o.getDouble("lat");
				p.lng = o.getDouble("lng");
				p.password = o.optString("password", null);
				p.token = UUID.randomUUID().toString();
				p.creatorNickname = o.getString("owner");
				p.creatorId = Accounts.owner(p.creatorNickname);
				p.parent = o.optInt("parent");
				p.superVenue = o.optBoolean("superVenue");
				p.hideNearBy = o.optBoolean("hideNearBy");
				p.hideUserChannels = o.optBoolean("hideUserChannels");
				p.hideGlobalChannels = o.optBoolean("hideGlobalChannels");
				p.channelView = o.optBoolean("channelView");
				p.splash = o.optString("splash", null);
				p.welcome = o.optString("welcome", null);
				p.homeBg = o.optString("homeBg", null);
				p.homeLogo = o.optString("homeLogo", null);
				places.put(p.id, p);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Great-circle distance in metres. */
	static double metres(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	static JSONObject media(String key, String category) throws Exception {
		return new JSONObject().put("type", "image").put("keyname", key).put("category", category);
	}

	/** The venue as a Venue bean; distance (metres) from lat/lng when given. */
	static JSONObject bean(Place p, Double lat, Double lng) throws Exception {
		JSONObject o = new JSONObject().put("venueId", p.id).put("name", p.name).put("nickname", p.creatorNickname)
				.put("createuserid", p.creatorId).put("latitude", p.lat).put("longitude", p.lng)
				.put("numMessages", p.numMessages).put("numLikes", p.numLikes)
				.put("isPasswordProtected", p.password != null).put("isHideNearBy", p.hideNearBy)
				.put("isSuperVenue", p.superVenue).put("hideUserChannels", p.hideUserChannels)
				.put("hideGlobalChannels", p.hideGlobalChannels).put("ischannelView", p.channelView);
		if (lat != null)
			o.put("distance", (long) metres(lat, lng, p.lat, p.lng));
		if (p.splash != null)
			o.put("splashMedia", media(p.splash, "welcome-screen-splash"));
		if (p.welcome != null)
			o.put("welcomeScreen", media(p.welcome, "welcome-screen"));
		if (p.homeBg != null)
			o.put("homeScreenBg", media(p.homeBg, "home-screen-bg"));
		if (p.homeLogo != null)
			o.put("homeScreenLogo", media(p.homeLogo, "home-screen-logo"));
		return o;
	}

	static JSONArray beans(List<Place> list, Double lat, Double lng) throws Exception {
		JSONArray a = new JSONArray();
		for (Place p : list)
			a.put(bean(p, lat, lng));
		return a;
	}

	/** Venues whose name holds the query (all when null), nearest first, within radius metres, at most max. */
	static JSONArray near(double lat, double lng, String query, double radius, int max) throws Exception {
		List<Place> list = new ArrayList<Place>();
		for (Place p : places.values())
			if ((query == null || p.name.toLowerCase().contains(query.trim().toLowerCase()))
					&& metres(lat, lng, p.lat, p.lng) <= radius)
				list.add(p);
		list.sort(Comparator.comparingDouble(p -> metres(lat, lng, p.lat, p.lng)));
		return beans(list.subList(0, Math.min(max, list.size())), lat, lng);
	}

	static List<Place> ids(List<Integer> ids) {
		List<Place> list = new ArrayList<Place>();
		if (ids != null)
			synchronized (ids) {
				for (int id : ids)
					list.add(places.get(id));
			}
		return list;
	}

	static void register() {
		// The radius is in miles.
		Backend.on("getVanues", (a, ex) -> near(a.getDouble("lat"), a.getDouble("lng"), null,
				a.getDouble("radius") * 1609.344, a.getInt("maxCount")));
		Backend.on("getWelcomeVenues", (a, ex) -> near(a.getDouble("lat"), a.getDouble("lng"), null,
				Double.MAX_VALUE, Integer.MAX_VALUE));
		Backend.on("getSearchJson", (a, ex) -> Backend.str(a, "query").trim().isEmpty() ? new JSONArray()
				: near(a.getDouble("lat"), a.getDouble("lng"), a.getString("query"), Double.MAX_VALUE, Integer.MAX_VALUE));
		Backend.on("getLinkedVanues", (a, ex) -> {
			List<Place> list = new ArrayList<Place>();
			for (Place p : places.values())
				if (p.parent != 0 && p.parent == a.optInt("venueId"))
					list.add(p);
			list.sort(Comparator.comparing(p -> p.name));
			return beans(list, null, null);
		});
		Backend.on("getFavorites", (a, ex) -> beans(ids(favorites.get(a.optInt("userId"))), null, null));
		Backend.on("getPopular", (a, ex) -> {
			List<Place> list = new ArrayList<Place>();
			for (Place p : places.values())
				if (p.visits + p.numMessages + p.numLikes > 0)
					list.add(p);
			list.sort(Comparator.comparingInt((Place p) -> -(p.visits + p.numMessages + p.numLikes)));
			return beans(list, null, null);
		});
		Backend.on("getRecentVanues", (a, ex) -> beans(ids(recent.get(a.optInt("userId"))), null, null));
		Backend.on("setCurrentVenue", (a, ex) -> {
			Place p = places.get(a.optInt("venueId"));
			if (p == null || !Accounts.exists(a.optInt("userId")))
				return false;
			LinkedList<Integer> list = recent.computeIfAbsent(a.getInt("userId"), k -> new LinkedList<Integer>());
			synchronized (list) {
				list.remove((Integer) p.id);
				list.addFirst(p.id);
			}
			synchronized (Venues.class) {
				p.visits++;
			}
			return true;
		});
		Backend.on("makeFavorite", (a, ex) -> {
			Place p = places.get(a.optInt("venueId"));
			if (p == null || !Accounts.exists(a.optInt("userId")))
				return false;
			List<Integer> list = favorites.computeIfAbsent(a.getInt("userId"), k -> new ArrayList<Integer>());
			synchronized (list) {
				list.remove((Integer) p.id);
				if (a.optBoolean("favorite"))
					list.add(p.id);
			}
			return true;
		});
		Backend.on("getVenueById", (a, ex) -> {
			Place p = places.get(a.optInt("venueId"));
			return p == null ? new JSONArray() : new JSONArray().put(bean(p, null, null));
		});
		Backend.on("getVenueNameById", (a, ex) -> {
			Place p = places.get(Integer.parseInt(a.getString("venueId").trim()));
			return p == null ? null : p.name;
		});
		Backend.on("verifyVenuePassword", (a, ex) -> {
			Place p = places.get(Integer.parseInt(a.getString("venueId").trim()));
			if (p == null || p.password != null && !p.password.equals(Backend.str(a, "password")))
				return null;
			return p.token;
		});
		Backend.on("getClVenuePassword", (a, ex) -> {
			Place p = places.get(a.optInt("venueId"));
			return p == null || !Accounts.exists(a.optInt("userId")) ? null : p.password;
		});
	}
}
