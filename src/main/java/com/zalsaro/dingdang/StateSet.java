/*
 * Keeps flow categories and each flow's ordered state list in the "states" SharedPreferences file.
 * Flow labels come from four built-in keys, from user entries stored as JSON under "flows", and
 * from a "flows_del" set of hidden keys. User entries can rename a built-in key or add new keys
 * numbered "u1", "u2" and so on. list() returns a flow's states and stores the flow's defaults on
 * first read; the last state counts as the end state, and a state's day count feeds nextAt() for
 * reminders. renameFlow and migrateV22 also rewrite Store items so that each item's cached flow
 * name fn stays in step.
 */
package com.zalsaro.dingdang;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StateSet {

	public static final String FLOW_CLAIM = "claim";
	public static final String FLOW_SALE = "sale";
	public static final String FLOW_GROUP = "group";
	public static final String FLOW_MEDIA = "media";
	/**
	 * An empty key means the item has no category; both flowName overloads return the fallback
	 * label for it.
	 */
	public static final String FLOW_NONE = "";

	/**
	 * The same file also holds one entry per flow key for that flow's state list, next to the
	 * "flows", "flows_del" and "cfg_gen" entries.
	 */
	private static final String SP = "states";
	private static final String SP_FLOWS = "flows";
	private StateSet() {}

	private static SharedPreferences sp(Context ctx) {
		return ctx.getSharedPreferences(SP, Context.MODE_PRIVATE);
	}

	/**
	 * Looks only at the built-in pairs, so user-added keys and renamed built-ins get the fallback
	 * label here; the Context overload also sees them.
	 */
	public static String flowName(String flow) {
		if (flow == null || flow.length() == 0) return "不分类";
		for (String[] f : allFlows()) if (f[0].equals(flow)) return f[1];
		return "不分类";
	}

	/**
	 * User entries are checked first, so a renamed built-in shows its new name. The hidden set is
	 * not consulted, so a removed flow still resolves to its label.
	 */
	public static String flowName(Context ctx, String flow) {
		if (flow == null || flow.length() == 0) return "不分类";
		for (String[] f : flowsOf(ctx)) if (f[0].equals(flow)) return f[1];
		for (String[] f : allFlows()) if (f[0].equals(flow)) return f[1];
		return "不分类";
	}

	/**
	 * Builds a fresh {key, label} array on each call, so a caller can change the result without
	 * affecting later calls.
	 */
	public static String[][] allFlows() {
		return new String[][]{{FLOW_CLAIM, "理赔"}, {FLOW_SALE, "咨询"}, {FLOW_GROUP, "雇团险"}, {FLOW_MEDIA, "自媒体"}};
	}

	/**
	 * Reads the JSON array of {"k","n"} objects and skips any entry whose key or name is missing
	 * or empty. A null Context or a parse error yields an empty list, or the entries gathered
	 * before the error.
	 */
	private static List<String[]> flowsOf(Context ctx) {
		List<String[]> r = new ArrayList<>();
		if (ctx == null) return r;
		try {
			String raw = sp(ctx).getString(SP_FLOWS, "");
			if (raw == null || raw.length() == 0) return r;
			JSONArray a = new JSONArray(raw);
			for (int i = 0; i < a.length(); i++) {
				JSONObject o = a.optJSONObject(i);
				if (o == null) continue;
				String k = o.optString("k", ""), n = o.optString("n", "");
				if (k.length() == 0 || n.length() == 0) continue;
				r.add(new String[]{k, n});
			}
		} catch (Throwable ignore) {}
		return r;
	}

	/**
	 * Lists built-ins first in fixed order, using a user override of the name if one exists, then
	 * user-only keys in stored order, and drops hidden keys from both parts. Example: user entries
	 * [{claim,"X"},{u1,"Y"}] with hidden {sale} give [claim X, group, media, u1 Y].
	 */
	public static List<String[]> visibleFlows(Context ctx) {
		List<String[]> r = new ArrayList<>();
		java.util.Set<String> hidden = deletedFlows(ctx);
		List<String[]> user = flowsOf(ctx);
		for (String[] b : allFlows()) {
			if (hidden.contains(b[0])) continue;
			String nm = b[1];
			for (String[] u : user) if (u[0].equals(b[0])) { nm = u[1]; break; }
			r.add(new String[]{b[0], nm});
		}
		for (String[] u : user) {
			if (isBuiltinKey(u[0]) || hidden.contains(u[0])) continue;
			r.add(new String[]{u[0], u[1]});
		}
		return r;
	}

	private static boolean isBuiltinKey(String k) {
		for (String[] b : allFlows()) if (b[0].equals(k)) return true;
		return false;
	}

	/**
	 * A missing entry, a parse error, or a null Context (which fails inside sp) all yield an empty
	 * set.
	 */
	private static java.util.Set<String> deletedFlows(Context ctx) {
		java.util.Set<String> s = new java.util.HashSet<>();
		try {
			String raw = sp(ctx).getString("flows_del", "");
			if (raw != null && raw.length() > 0) {
				JSONArray a = new JSONArray(raw);
				for (int i = 0; i < a.length(); i++) s.add(a.optString(i, ""));
			}
		} catch (Throwable ignore) {}
		return s;
	}

	/**
	 * Replaces the whole stored set; commit() writes synchronously.
	 */
	private static void saveDeletedFlows(Context ctx, java.util.Set<String> s) {
		try {
			JSONArray a = new JSONArray();
			for (String k : s) a.put(k);
			sp(ctx).edit().putString("flows_del", a.toString()).commit();
		} catch (Throwable ignore) {}
	}

	/**
	 * Returns the raw user entries, which include renamed built-ins. Hidden keys are not filtered
	 * out.
	 */
	public static List<String[]> exportUserFlows(Context ctx) {
		List<String[]> r = new ArrayList<>();
		for (String[] u : flowsOf(ctx)) r.add(new String[]{u[0], u[1]});
		return r;
	}

	/**
	 * Copies a HashSet, so the order of the keys is not defined.
	 */
	public static List<String> exportDeletedFlowKeys(Context ctx) {
		return new ArrayList<>(deletedFlows(ctx));
	}

	/**
	 * Overwrites the whole "flows" entry; if building the JSON fails, nothing is written.
	 */
	private static void saveUserFlows(Context ctx, List<String[]> list) {
		try {
			JSONArray a = new JSONArray();
			for (String[] u : list) {
				JSONObject o = new JSONObject();
				o.put("k", u[0]);
				o.put("n", u[1]);
				a.put(o);
			}
			sp(ctx).edit().putString(SP_FLOWS, a.toString()).commit();
		} catch (Throwable ignore) {}
	}

	/**
	 * Stores the trimmed name as a user entry, adding one if the key is a built-in that has never
	 * been renamed. It then updates every item of that flow whose fn differs. A blank name does
	 * nothing.
	 */
	public static void renameFlow(Context ctx, String flow, String newName) {
		if (flow == null || flow.length() == 0 || newName == null) return;
		String nm = newName.trim();
		if (nm.length() == 0) return;
		List<String[]> u = flowsOf(ctx);
		boolean found = false;
		// There is no break, so every duplicate entry for the key gets the new name.
		for (String[] f : u) if (f[0].equals(flow)) { f[1] = nm; found = true; }
		if (!found) u.add(new String[]{flow, nm});
		saveUserFlows(ctx, u);
		// rawAll includes soft-deleted items, so they are renamed too. Each upsert rewrites the
		// store and re-arms alarms once per changed item.
		for (Store.Item it : Store.rawAll(ctx)) {
			if (flow.equals(it.flow) && !nm.equals(it.fn)) {
				it.fn = nm;
				it.up = System.currentTimeMillis();
				Store.upsert(ctx, it);
			}
		}
	}

	/**
	 * Built-in keys cannot leave allFlows(), so removal works by adding the key to the hidden set.
	 * The flow's state list and its items are left untouched.
	 */
	public static void removeFlow(Context ctx, String flow) {
		if (flow == null || flow.length() == 0) return;
		java.util.Set<String> hidden = deletedFlows(ctx);
		hidden.add(flow);
		saveDeletedFlows(ctx, hidden);
		List<String[]> u = flowsOf(ctx);
		// Removes only the first matching entry; the break stops the loop before the shifted index
		// could skip one.
		for (int i = 0; i < u.size(); i++) if (u.get(i)[0].equals(flow)) { u.remove(i); break; }
		saveUserFlows(ctx, u);
	}

	/**
	 * Picks the smallest "u"+n key not already used by a user entry, a built-in or a removed flow,
	 * so a new flow never takes a hidden key and its old states. Example: with
	 * user keys u1 and u3 the new key is u2. Returns null for a null or blank name.
	 */
	public static String addFlow(Context ctx, String name) {
		if (name == null) return null;
		String nm = name.trim();
		if (nm.length() == 0) return null;
		List<String[]> u = flowsOf(ctx);
		java.util.Set<String> used = new java.util.HashSet<>();
		for (String[] f : u) used.add(f[0]);
		for (String[] b : allFlows()) used.add(b[0]);
		used.addAll(deletedFlows(ctx));
		int n = 1;
		while (used.contains("u" + n)) n++;
		String key = "u" + n;
		u.add(new String[]{key, nm});
		saveUserFlows(ctx, u);
		return key;
	}

	/**
	 * For a built-in flow, list() already returns non-empty defaults, so nothing happens. For a
	 * custom key, defaults() is empty and list() saves nothing, so this generic three-state list
	 * gets stored.
	 */
	public static void ensureDefaultStates(Context ctx, String flow) {
		if (flow == null || flow.length() == 0) return;
		if (!list(ctx, flow).isEmpty()) return;
		List<State> def = new ArrayList<>();
		def.add(new State("进行中", 2));
		def.add(new State("跟进中", 3));
		def.add(new State("已收尾", 0));
		save(ctx, flow, def);
	}

	/**
	 * The last entry of each list is the end state that isEnd() checks. A day count of 0 means
	 * nextAt() sets no reminder. An unknown flow gets an empty list.
	 */
	public static List<State> defaults(String flow) {
		List<State> d = new ArrayList<>();
		if (FLOW_CLAIM.equals(flow)) {
			d.add(new State("待收资料", 2));
			d.add(new State("审核中", 3));
			d.add(new State("补件中", 3));
			d.add(new State("已结案", 0));
		} else if (FLOW_SALE.equals(flow)) {
			d.add(new State("业务咨询", 3));
			d.add(new State("增员咨询", 3));
			d.add(new State("一周后跟进", 7));
			d.add(new State("一月后跟进", 30));
			d.add(new State("季度后跟进", 90));
			d.add(new State("讲解方案", 0));
		} else if (FLOW_GROUP.equals(flow)) {
			d.add(new State("进行中", 2));
			d.add(new State("缴费中", 3));
			d.add(new State("已承保", 0));
			d.add(new State("已回执待明年续保", 0));
		} else if (FLOW_MEDIA.equals(flow)) {
			d.add(new State("重复任务", 0));
			d.add(new State("单次任务", 0));
		}
		return d;
	}

	/**
	 * Keys removed from the hidden set during the generation-22 migration.
	 */
	private static final String[] V22_RETIRED = {
		"train", "meeting", "event", "hike", "travel", "school",
		"cert", "repair", "medical", "renew", "renovate", "job"
	};

	/**
	 * Runs at most once: it returns early once cfg_gen is 22 or more and writes 22 only at the
	 * end. If any step throws, the marker is not written and the whole migration runs again on the
	 * next call. It re-keys u1 to group and u2 to media in the user entries, the state lists and
	 * the items, prunes retired keys from the hidden set, and patches stored state lists.
	 */
	public static void migrateV22(Context ctx) {
		if (ctx == null) return;
		SharedPreferences p = sp(ctx);
		if (p.getInt("cfg_gen", 0) >= 22) return;
		try {
			List<String[]> u = flowsOf(ctx);
			boolean uc = false;
			for (String[] f : u) {
				if ("u1".equals(f[0])) { f[0] = FLOW_GROUP; uc = true; }
				else if ("u2".equals(f[0])) { f[0] = FLOW_MEDIA; uc = true; }
			}
			if (uc) saveUserFlows(ctx, u);

			moveStates(p, "u1", FLOW_GROUP);
			moveStates(p, "u2", FLOW_MEDIA);

			for (Store.Item it : Store.rawAll(ctx)) {
				if (!("u1".equals(it.flow) || "u2".equals(it.flow))) continue;
				String nk = "u1".equals(it.flow) ? FLOW_GROUP : FLOW_MEDIA;
				String nm = "u1".equals(it.flow) ? "雇团险" : "自媒体";
				// Takes the label from the already re-keyed user entries, so a custom name carries
				// over; if several entries match, the last one wins.
				for (String[] f : u) if (f[0].equals(nk)) nm = f[1];
				it.flow = nk;
				it.fn = nm;
				it.up = System.currentTimeMillis();
				Store.upsert(ctx, it);
			}

			java.util.Set<String> hidden = deletedFlows(ctx);
			java.util.Set<String> keep = new java.util.HashSet<>();
			for (String k : hidden) {
				boolean r = false;
				for (String rk : V22_RETIRED) if (rk.equals(k)) { r = true; break; }
				if (!r) keep.add(k);
			}
			if (keep.size() != hidden.size()) saveDeletedFlows(ctx, keep);

			fixStateName(p, FLOW_SALE, "季度后更进", "季度后跟进");
			fixTailDays(p, FLOW_CLAIM, "已结案");
			fixTailDays(p, FLOW_SALE, "讲解方案");
			p.edit().putInt("cfg_gen", 22).commit();
		} catch (Throwable ignore) {}
	}

	/**
	 * Copies the old list only when the target key is empty, so an existing target list wins. The
	 * source is cleared in both cases, so a later list(from) seeds defaults again.
	 */
	private static void moveStates(SharedPreferences p, String from, String to) {
		String old = p.getString(from, "");
		if (old == null || old.length() == 0) return;
		String cur = p.getString(to, "");
		if (cur == null || cur.length() == 0) p.edit().putString(to, old).commit();
		p.edit().putString(from, "").commit();
	}

	/**
	 * Renames every matching state in the flow's stored list and writes only if something changed.
	 */
	private static void fixStateName(SharedPreferences p, String flow, String from, String to) {
		String raw = p.getString(flow, "");
		if (raw == null || raw.length() == 0) return;
		try {
			JSONArray a = new JSONArray(raw);
			boolean chg = false;
			for (int i = 0; i < a.length(); i++) {
				JSONObject o = a.optJSONObject(i);
				if (o != null && from.equals(o.optString("n", ""))) { o.put("n", to); chg = true; }
			}
			if (chg) p.edit().putString(flow, a.toString()).commit();
		} catch (Throwable ignore) {}
	}

	/**
	 * Checks only the last entry, the end state. If its name matches and its day count is not 0,
	 * the count is set to 0 so that nextAt() yields no reminder for it.
	 */
	private static void fixTailDays(SharedPreferences p, String flow, String tail) {
		String raw = p.getString(flow, "");
		if (raw == null || raw.length() == 0) return;
		try {
			JSONArray a = new JSONArray(raw);
			if (a.length() == 0) return;
			JSONObject o = a.optJSONObject(a.length() - 1);
			if (o != null && tail.equals(o.optString("n", "")) && o.optInt("d", 0) != 0) {
				o.put("d", 0);
				p.edit().putString(flow, a.toString()).commit();
			}
		} catch (Throwable ignore) {}
	}

	/**
	 * When nothing is stored, the defaults are returned and saved; save() writes nothing for an
	 * empty list. Entries without a name are skipped, and a missing day count becomes 2. If a
	 * parse error leaves no entries, the defaults are returned without being saved.
	 */
	public static List<State> list(Context ctx, String flow) {
		List<State> r = new ArrayList<>();
		if (flow == null || flow.length() == 0) return r;
		String raw = sp(ctx).getString(flow, "");
		if (raw == null || raw.length() == 0) {
			r = defaults(flow);
			save(ctx, flow, r);
			return r;
		}
		try {
			JSONArray a = new JSONArray(raw);
			for (int i = 0; i < a.length(); i++) {
				JSONObject o = a.getJSONObject(i);
				String n = o.optString("n", "");
				if (n.length() == 0) continue;
				r.add(new State(n, o.optInt("d", 2)));
			}
		} catch (Throwable ignore) {}
		return r.isEmpty() ? defaults(flow) : r;
	}

	/**
	 * Names are trimmed, blank names dropped, and negative day counts clamped to 0. If no entry
	 * remains, the stored list is kept rather than cleared.
	 */
	public static void save(Context ctx, String flow, List<State> list) {
		if (flow == null || flow.length() == 0 || list == null) return;
		JSONArray a = new JSONArray();
		try {
			for (State e : list) {
				if (e.name == null || e.name.trim().length() == 0) continue;
				JSONObject o = new JSONObject();
				o.put("n", e.name.trim());
				o.put("d", Math.max(0, e.days));
				a.put(o);
			}
		} catch (Throwable ignore) {}
		if (a.length() == 0) return;
		sp(ctx).edit().putString(flow, a.toString()).commit();
	}

	/**
	 * An empty state gives 0, which means no reminder. A name not in the flow's list gives 2, and
	 * the first entry with an equal name wins.
	 */
	public static int days(Context ctx, String flow, String state) {
		if (state == null || state.length() == 0) return 0;
		for (State e : list(ctx, flow)) {
			if (e.name.equals(state)) return e.days;
		}
		return 2;
	}

	/**
	 * Only the last state of the flow's list counts as the end state.
	 */
	public static boolean isEnd(Context ctx, String flow, String state) {
		if (state == null || state.length() == 0) return false;
		List<State> list = list(ctx, flow);
		if (list.isEmpty()) return false;
		return list.get(list.size() - 1).name.equals(state);
	}

	/**
	 * Returns -1 when no state matches, including a null state.
	 */
	public static int indexOf(Context ctx, String flow, String state) {
		List<State> list = list(ctx, flow);
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).name.equals(state)) return i;
		}
		return -1;
	}

	/**
	 * Days of 0 or less give 0, meaning no reminder. Example: days 3 at any time on the 10th gives
	 * the 13th at 09:30:00.000 local time; adding to DAY_OF_MONTH rolls over into the next month.
	 */
	public static long nextAt(int days) {
		if (days <= 0) return 0L;
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.add(java.util.Calendar.DAY_OF_MONTH, days);
		c.set(java.util.Calendar.HOUR_OF_DAY, 9);
		c.set(java.util.Calendar.MINUTE, 30);
		c.set(java.util.Calendar.SECOND, 0);
		c.set(java.util.Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/**
	 * One state: its display name and the number of days until the next reminder.
	 */
	public static class State {
		public String name;
		public int days;
		public State(String n, int d) { this.name = n; this.days = d; }
	}
}
