/*
 * Decides whether a partly downloaded package can be resumed and checks the finished file. A Meta
 * sidecar is written by encode as seven newline-separated fields led by a format tag and read back
 * by decode. Before a request, canResume compares the stored Meta with the current version, URL
 * and partial length. After the response, decide reads the status and Content-Range to choose
 * between appending and restarting from zero. shaMatches and hex compare the final digest, and
 * percent reports progress.
 */
package com.zalsaro.dingdang;

/**
 * 商店包续传的「判定 / 校验 / sidecar 编解码」纯逻辑。
 *
 * <p>全是对 byte[]/字符串的纯运算，不碰 Android API。
 */
public final class ResumeLogic {

    private ResumeLogic() {}

    /** 续传 sidecar：v / url / etag / lastMod / total / sha */
    public static final class Meta {
        /**
         * Fields default to "" and the full constructor maps null to "", so encode and canResume
         * compare strings without null checks.
         */
        public String ver = "";
        public String url = "";
        public String etag = "";
        public String lastMod = "";
        public long total = 0;
        public String sha = "";

        public Meta() {}

        public Meta(String ver, String url, String etag, String lastMod, long total, String sha) {
            this.ver = nz(ver);
            this.url = nz(url);
            this.etag = nz(etag);
            this.lastMod = nz(lastMod);
            this.total = total;
            this.sha = nz(sha);
        }
    }

    /** 决策结果：是允许续传，还是只能整包重下。 */
    public static final class Decision {
        /** true = 服务器答应从 start 续传（206）；false = 整包重下（200 / 出错）。 */
        public final boolean append;
        /** 续传起点字节偏移（append=true 时有效）。 */
        public final long start;
        /** 校正后的包总大小（拿不到时不大于 0）。 */
        public final long total;
        /** 出错原因（append=false 且非正常 200 时，给诊断用）。 */
        public final String error;

        /**
         * Package-private, so code outside this package obtains Decisions only from decide.
         */
        Decision(boolean append, long start, long total, String error) {
            this.append = append;
            this.start = start;
            this.total = total;
            this.error = error;
        }
    }

    // ------- sidecar 编解码 -------

    private static final String META_FMT = "v1";

    /**
     * A null Meta encodes to "". Field order is tag, ver, url, etag, lastMod, total, sha, and
     * decode reads the same positions.
     */
    public static String encode(Meta m) {
        if (m == null) return "";
        return META_FMT + "\n" + nz(m.ver) + "\n" + nz(m.url) + "\n" + nz(m.etag)
                + "\n" + nz(m.lastMod) + "\n" + m.total + "\n" + nz(m.sha);
    }

    public static Meta decode(String raw) {
        if (raw == null || raw.isEmpty()) return null;
        // The -1 limit keeps trailing empty fields, so an empty sha still gives seven parts. Fewer
        // parts or a different tag returns null.
        String[] f = raw.split("\n", -1);
        if (f.length < 7 || !META_FMT.equals(f[0])) return null;
        try {
            Meta m = new Meta();
            m.ver = f[1];
            m.url = f[2];
            m.etag = f[3];
            m.lastMod = f[4];
            // A non-numeric total throws, is caught and makes the whole decode return null.
            m.total = Long.parseLong(f[5].trim());
            m.sha = f.length > 6 ? f[6] : "";
            return m;
        } catch (Throwable t) {
            return null;
        }
    }

    // ------- 续传判定 -------

    /**
     * 这次能不能接着续？版本号、下载地址都得对上，且本地已有部分；
     * sidecar 记了总大小时，本地部分还须严格小于它，没记（0）时有部分就接。
     */
    public static boolean canResume(Meta stored, String version, String url, long partLen) {
        // Example: with stored total 1000, a part of 1000 bytes cannot resume, but 999 can. With
        // total 0, any positive part length resumes if version and url match.
        if (stored == null) return false;
        if (partLen <= 0) return false;
        if (!nz(version).equals(stored.ver)) return false;
        if (!nz(url).equals(stored.url)) return false;
        return stored.total <= 0 || partLen < stored.total;
    }

    /** 解析 Content-Range「bytes 起-止/总」里的总大小；拿不到或 * 返回 -1。 */
    public static long parseTotal(String contentRange) {
        if (contentRange == null) return -1;
        try {
            int slash = contentRange.indexOf('/');
            if (slash < 0) return -1;
            String tail = contentRange.substring(slash + 1).trim();
            if (tail.isEmpty() || "*".equals(tail)) return -1;
            return Long.parseLong(tail);
        } catch (Throwable t) {
            return -1;
        }
    }

    /** 解析 Content-Range「bytes 起-止/总」里的起点；拿不到返回 -1。 */
    public static long parseStart(String contentRange) {
        if (contentRange == null) return -1;
        try {
            String s = contentRange.trim();
            String l = s.toLowerCase();
            if (!l.startsWith("bytes ")) return -1;
            String body = s.substring(6);
            int dash = body.indexOf('-');
            int slash = body.indexOf('/');
            if (dash < 0 || slash < 0 || dash > slash) return -1;
            return Long.parseLong(body.substring(0, dash).trim());
        } catch (Throwable t) {
            return -1;
        }
    }

    /**
     * 看完响应头，决定是真续传（206 + 起点对上）还是清了重下（200 / 任何对不上的 206）。
     *
     * @param httpCode          HTTP 状态码（200 全量 / 206 续传）
     * @param contentRangeHdr   Content-Range 原串
     * @param contentLength     Content-Length（206 的话是这次剩余段大小；200 是整包）
     * @param local             本地已暂存的字节数（续传起点必须等于它）
     * @param sidecarTotal      sidecar 记下的总大小（兜底）
     */
    public static Decision decide(int httpCode, String contentRangeHdr, long contentLength,
                                  long local, long sidecarTotal) {
        // A 200 response always restarts at 0, taking the total from Content-Length, or from the
        // sidecar when that is not positive.
        if (httpCode == 200) {
            // 服务器没理会 Range → 从 0 开始整包下载
            long total = contentLength > 0 ? contentLength : sidecarTotal;
            return new Decision(false, 0, total, null);
        }
        if (httpCode == 206) {
            long total = parseTotal(contentRangeHdr);
            long start = parseStart(contentRangeHdr);
            // 拿不到总大小（Content-Range 写 * 或乱写）→ 用 local + Content-Length 推算
            if (total <= 0 && contentLength > 0) total = local + contentLength;
            if (start < 0) {
                return new Decision(false, 0, total,
                        "服务器续传起点读不出来");
            }
            // Appending is only safe when the server starts exactly where the local part ends; any
            // gap or overlap would corrupt the file.
            if (start != local) {
                return new Decision(false, 0, total,
                        "服务器续传起点对不上（要 " + local + "，给 " + start + "）");
            }
            // 总大小不比本地已有部分大 → 整包重下
            if (total > 0 && total <= local) {
                return new Decision(false, 0, total,
                        "服务器说包还没本地半截文件大");
            }
            // 服务器包改了大小 → 重下
            if (total > 0 && sidecarTotal > 0 && sidecarTotal != total) {
                return new Decision(false, 0, total,
                        "服务器上的包大小变了");
            }
            // Appending is reached only after all four checks pass, and start is set to local.
            return new Decision(true, local, total, null);
        }
        // 其他状态码：整包重下
        return new Decision(false, 0, sidecarTotal, "HTTP " + httpCode);
    }

    // ------- 完整性 / 校验 -------

    /** sha256 比对：期望值为空就直接放行（没法比）；不区分大小写。 */
    public static boolean shaMatches(String expected, String actualHex) {
        String e = nz(expected).trim();
        // A blank expected digest is accepted without comparison.
        if (e.isEmpty()) return true;
        return e.equalsIgnoreCase(nz(actualHex).trim());
    }

    /** 把字节数组转成小写十六进制字符串。 */
    public static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking turns a signed byte into 0–255. Single-digit values get a leading zero, so
            // 0x0a becomes "0a" and -1 becomes "ff".
            int v = b & 0xff;
            if (v < 0x10) sb.append('0');
            sb.append(Integer.toHexString(v));
        }
        return sb.toString();
    }

    /** 算百分比，total 未知返回 -1。 */
    public static int percent(long cur, long total) {
        if (total <= 0 || cur < 0) return -1;
        // Example: 250 of 1000 gives 25. A cur above total is capped at 100, and an unknown total
        // or negative cur gives -1.
        int p = (int) (cur * 100 / total);
        return p > 100 ? 100 : p;
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
