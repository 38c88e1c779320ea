/*
 * Keeps every reminder item as one JSON array under "items" in the "store" SharedPreferences file.
 * Each write reads the whole array, changes it, writes it back, then calls Alarms.rearm. Deletion
 * only sets a del flag: rawAll() still returns deleted items while list() hides them and sorts the
 * rest. applyState uses the item's state within its StateSet flow to set done or the next reminder
 * time, and prepends a dated line to the note. Repeating items move their reminder forward instead
 * of being marked done.
 */
package com.zalsaro.dingdang;

import android.content.Context;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Store {

	public static final String CYCLE_W = "w", CYCLE_M = "m", CYCLE_Q = "q", CYCLE_Y = "y";
	private static final String SP = "store", K = "items";
	private Store() {}

	private static android.content.SharedPreferences sp(Context c) {
		return c.getSharedPreferences(SP, Context.MODE_PRIVATE);
	}

	/**
	 * Sorts open items before done ones, then by remindAt ascending, so an item with remindAt 0
	 * comes first in its group.
	 */
	public static java.util.List<Item> list(Context c) {
		java.util.List<Item> raw = rawAll(c);
		java.util.List<Item> keep = new java.util.ArrayList<>();
		for (Item it : raw) if (!it.del) keep.add(it);
		java.util.Collections.sort(keep, new java.util.Comparator<Item>() {
			public int compare(Item a, Item b) {
				if (a.done != b.done) return a.done ? 1 : -1;
				return Long.compare(a.remindAt, b.remindAt);
			}
		});
		return keep;
	}

	/**
	 * Maps the short JSON keys to fields. A missing "u" falls back to id, and eveOn defaults to
	 * true. Entries with id 0 or an empty title are dropped, and a parse error returns the items
	 * read before it.
	 */
	public static java.util.List<Item> rawAll(Context c) {
		java.util.List<Item> r = new java.util.ArrayList<>();
		try {
			JSONArray a = new JSONArray(sp(c).getString(K, "[]"));
			for (int i = 0; i < a.length(); i++) {
				JSONObject o = a.getJSONObject(i);
				Item it = new Item();
				it.id = o.optLong("id", 0);
				it.title = o.optString("t", "");
				it.note = o.optString("n", "");
				it.remindAt = o.optLong("at", 0);
				it.done = o.optBoolean("d", false);
				it.eveOn = o.optBoolean("e", true);
				it.up = o.optLong("u", it.id);
				it.del = o.optBoolean("del", false);
				it.st = o.optString("st", "");
				it.flow = o.optString("fl", "");
				it.fn = o.optString("fn", "");
				it.cycle = o.optString("cy", "");
				if (it.id != 0 && it.title.length() > 0) r.add(it);
			}
		} catch (Throwable ignore) {}
		return r;
	}

	/**
	 * Searches list(), so a soft-deleted id returns null.
	 */
	public static Item get(Context c, long id) {
		for (Item it : list(c)) if (it.id == id) return it;
		return null;
	}

	/**
	 * Overwrites the whole array, storing null strings as "".
	 */
	private static void save(Context c, java.util.List<Item> items) {
		JSONArray a = new JSONArray();
		try {
			for (Item it : items) {
				JSONObject o = new JSONObject();
				o.put("id", it.id);
				o.put("t", it.title);
				o.put("n", it.note == null ? "" : it.note);
				o.put("at", it.remindAt);
				o.put("d", it.done);
				o.put("e", it.eveOn);
				o.put("u", it.up);
				o.put("del", it.del);
				o.put("st", it.st == null ? "" : it.st);
				o.put("fl", it.flow == null ? "" : it.flow);
				o.put("fn", it.fn == null ? "" : it.fn);
				o.put("cy", it.cycle == null ? "" : it.cycle);
				a.put(o);
			}
		} catch (Throwable ignore) {}
		sp(c).edit().putString(K, a.toString()).commit();
	}

	/**
	 * Matches by id and replaces the whole stored object. up is always set to now, whatever the
	 * caller set.
	 */
	public static void upsert(Context c, Item item) {
		item.up = System.currentTimeMillis();
		java.util.List<Item> items = rawAll(c);
		boolean found = false;
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).id == item.id) { items.set(i, item); found = true; break; }
		}
		if (!found) items.add(item);
		save(c, items);
		Alarms.rearm(c);
	}

	/**
	 * Writes once and re-arms once for the whole batch, and stamps every item with the same time.
	 */
	public static void upsertAll(Context c, java.util.List<Item> in) {
		if (in == null || in.isEmpty()) return;
		long now = System.currentTimeMillis();
		java.util.List<Item> items = rawAll(c);
		for (Item item : in) {
			item.up = now;
			boolean f = false;
			for (int i = 0; i < items.size(); i++) {
				if (items.get(i).id == item.id) { items.set(i, item); f = true; break; }
			}
			if (!f) items.add(item);
		}
		save(c, items);
		Alarms.rearm(c);
	}

	/**
	 * Soft delete: the item stays in storage with del set. An unknown id still rewrites the store
	 * and re-arms alarms.
	 */
	public static void delete(Context c, long id) {
		java.util.List<Item> items = rawAll(c);
		for (Item it : items) if (it.id == id) { it.del = true; it.up = System.currentTimeMillis(); break; }
		save(c, items);
		Alarms.rearm(c);
	}

	/**
	 * A repeating item is never marked done; its reminder moves to the next future slot and that
	 * time is returned. A one-off item flips done, and the method returns -1, as it also does for
	 * a missing or deleted id.
	 */
	public static long toggleDone(Context c, long id) {
		java.util.List<Item> items = rawAll(c);
		long next = -1L;
		for (Item it : items) {
			if (it.id != id || it.del) continue;
			if (it.cycle != null && it.cycle.length() > 0) {
				it.remindAt = nextCycle(it.remindAt, it.cycle);
				it.done = false;
				it.up = System.currentTimeMillis();
				next = it.remindAt;
			} else {
				it.done = !it.done;
				it.up = System.currentTimeMillis();
			}
			break;
		}
		save(c, items);
		Alarms.rearm(c);
		return next;
	}

	public static String cycleName(String cy) {
		if (CYCLE_W.equals(cy)) return "每周";
		if (CYCLE_M.equals(cy)) return "每月";
		if (CYCLE_Q.equals(cy)) return "每季";
		if (CYCLE_Y.equals(cy)) return "每年";
		return "";
	}

	public static String[] cycleKeys() {
		return new String[]{"", CYCLE_W, CYCLE_M, CYCLE_Q, CYCLE_Y};
	}

	public static String[] cycleLabels() {
		return new String[]{"一次性", "每周", "每月", "每季", "每年"};
	}

	/**
	 * Steps forward from current until the time is strictly after now, for at most 500 steps; an
	 * unknown cycle returns current unchanged. Example: a weekly item 20 days overdue steps to 13
	 * days ago, then 6 days ago, then 1 day ahead. Adding a month to Jan 31 gives the last day of
	 * February, and later steps continue from that day.
	 */
	public static long nextCycle(long current, String cy) {
		java.util.Calendar c = java.util.Calendar.getInstance();
		// An unset (zero) time steps from now, which 500 steps could not reach from 1970.
		c.setTimeInMillis(current > 0 ? current : System.currentTimeMillis());
		for (int i = 0; i < 500; i++) {
			if (CYCLE_W.equals(cy)) {
				c.add(java.util.Calendar.DAY_OF_MONTH, 7);
			} else if (CYCLE_M.equals(cy)) {
				c.add(java.util.Calendar.MONTH, 1);
			} else if (CYCLE_Q.equals(cy)) {
				c.add(java.util.Calendar.MONTH, 3);
			} else if (CYCLE_Y.equals(cy)) {
				c.add(java.util.Calendar.YEAR, 1);
			} else {
				return current;
			}
			if (c.getTimeInMillis() > System.currentTimeMillis()) break;
		}
		return c.getTimeInMillis();
	}

	/**
	 * Saving happens through applyState's upsert. A missing or deleted id changes nothing.
	 */
	public static void changeState(Context c, long id, String state) {
		java.util.List<Item> items = rawAll(c);
		for (Item it : items) {
			if (it.id != id || it.del) continue;
			applyState(c, it, state);
			break;
		}
	}

	/**
	 * The state is trimmed. The end state marks the item done; any other state sets done to false
	 * and moves remindAt to nextAt of its day count, except that a count of 0 leaves remindAt
	 * unchanged.
	 */
	public static void applyState(Context c, Item it, String state) {
		if (it == null) return;
		it.st = state == null ? "" : state.trim();
		if (StateSet.isEnd(c, it.flow, it.st)) {
			it.done = true;
		} else {
			long next = StateSet.nextAt(StateSet.days(c, it.flow, it.st));
			if (next > 0) it.remindAt = next;
			it.done = false;
		}
		it.note = trace(it.note, it.st);
		upsert(c, it);
	}

	public static String withTrace(String note, String st) { return trace(note, st); }

	/**
	 * Prepends a line of "MM-dd state" and keeps at most five of the older non-blank lines, so a
	 * note never grows past six lines.
	 */
	private static String trace(String note, String st) {
		if (note == null) note = "";
		String line = new java.text.SimpleDateFormat("MM-dd", Locale.CHINA).format(new java.util.Date()) + " " + st;
		StringBuilder sb = new StringBuilder(line);
		String[] lines = note.split("\n");
		int kept = 0;
		for (String ln : lines) {
			if (ln.trim().length() == 0) continue;
			if (kept >= 5) break;
			sb.append("\n").append(ln);
			kept++;
		}
		return sb.toString();
	}

	/**
	 * Writes the list exactly as given, without stamping up or merging with stored items.
	 */
	public static void replaceAll(Context c, java.util.List<Item> items) {
		save(c, items);
		Alarms.rearm(c);
	}

	/**
	 * up is the last-change time in milliseconds, and del marks a soft delete.
	 */
	public static class Item {
		public long id;
		public String title, note;
		public long remindAt, up;
		public boolean done, eveOn, del;
		public String st = "", flow = "", fn = "", cycle = "";
	}
}
