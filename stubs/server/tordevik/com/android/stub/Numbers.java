/*
 * Activity numbers of the backend stand-in (test scope): the minute store filled by the collar
 * uploads (SQS minute messages and the v1 socket), and everything the app shows that is computed
 * from it: day and hour series, charts, the dashboard's "today" fields, analytics, goal targets,
 * leaderboard sums.
 *
 * Rules (the app holds no formulas; these are the stand-in's): a minute's count is its raw points;
 * it is play at threshold_play or more, active at threshold_active or more, mellow at
 * threshold_mellow or more, else rest (records' min_rest counts mellow and rest minutes). Days are
 * the dog's local days (tzname, else tzoffset seconds); weeks start on Sunday. A day has a trophy
 * when its points reach the goal in force that day. Distance is points / points_per_mile. The sleep
 * score is the share of rest minutes in the night's sleep interval. Health index and calories
 * have no rule here and stay null. A week's point is the mean of its days with data.
 */
package tordevik.com.android.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

final class Numbers {

    /** Bluetooth id (lower case) -> minute start in epoch seconds -> count. */
    final Map<String, TreeMap<Long, Integer>> minutes = new HashMap<>();
    /** Dog id -> day from which a daily goal is in force -> goal. */
    final Map<Integer, TreeMap<LocalDate, Integer>> goals = new HashMap<>();

    static final class Totals {
        int value, play, active, mellow, rest, minutes, lastCount;
        long lastMinute;
    }

    void addMinutes(String bluetoothId, long epochSecond, List<Integer> counts) {
        TreeMap<Long, Integer> store = minutes.computeIfAbsent(bluetoothId.toLowerCase(), k -> new TreeMap<>());
        long start = epochSecond - Math.floorMod(epochSecond, 60);
        for (int i = 0; i < counts.size(); i++)
            store.put(start + 60L * i, counts.get(i));
    }

    static ZoneId zone(JSONObject dog) {
        try {
            if (dog.has("tzname"))
                return ZoneId.of(dog.getString("tzname"));
        } catch (Exception e) {
            // falls back to the offset
        }
        return ZoneOffset.ofTotalSeconds(dog.optInt("tzoffset", 0));
    }

    static LocalDate today(JSONObject dog) {
        return LocalDate.now(zone(dog));
    }

    private NavigableMap<Long, Integer> minutesOf(JSONObject dog) {
        TreeMap<Long, Integer> m = dog.optString("bluetooth_id", "").isEmpty() ? null
                : minutes.get(dog.optString("bluetooth_id").toLowerCase());
        return m == null ? new TreeMap<>() : m;
    }

    private static void count(Totals t, JSONObject dog, long minute, int c) {
        t.value += c;
        t.minutes++;
        if (c >= dog.optInt("threshold_play", Seed.THRESHOLD_PLAY))
            t.play++;
        else if (c >= dog.optInt("threshold_active", Seed.THRESHOLD_ACTIVE))
            t.active++;
        else if (c >= dog.optInt("threshold_mellow", Seed.THRESHOLD_MELLOW))
            t.mellow++;
        else
            t.rest++;
        if (minute >= t.lastMinute) {
            t.lastMinute = minute;
            t.lastCount = c;
        }
    }

    /** Totals per local day, for the days that hold data. */
    TreeMap<LocalDate, Totals> days(JSONObject dog) {
        ZoneId zone = zone(dog);
        TreeMap<LocalDate, Totals> days = new TreeMap<>();
        for (Map.Entry<Long, Integer> e : minutesOf(dog).entrySet()) {
            LocalDate d = Instant.ofEpochSecond(e.getKey()).atZone(zone).toLocalDate();
            count(days.computeIfAbsent(d, k -> new Totals()), dog, e.getKey(), e.getValue());
        }
        return days;
    }

    /** Totals per hour of one local day; null for hours without data. */
    Totals[] hours(JSONObject dog, LocalDate day) {
        ZoneId zone = zone(dog);
        long from = day.atStartOfDay(zone).toEpochSecond(), to = day.plusDays(1).atStartOfDay(zone).toEpochSecond();
        Totals[] hours = new Totals[24];
        for (Map.Entry<Long, Integer> e : minutesOf(dog).subMap(from, true, to, false).entrySet()) {
            int h = Instant.ofEpochSecond(e.getKey()).atZone(zone).getHour();
            if (hours[h] == null)
                hours[h] = new Totals();
            count(hours[h], dog, e.getKey(), e.getValue());
        }
        return hours;
    }

    int goalOn(JSONObject dog, LocalDate day) {
        TreeMap<LocalDate, Integer> g = goals.get(dog.optInt("id"));
        if (g == null || g.isEmpty())
            return dog.optInt("daily_goal");
        Map.Entry<LocalDate, Integer> e = g.floorEntry(day);
        return (e != null ? e : g.firstEntry()).getValue();
    }

    void setGoal(JSONObject dog, int goal) throws JSONException {
        dog.put("daily_goal", goal);
        goals.computeIfAbsent(dog.getInt("id"), k -> new TreeMap<>()).put(today(dog), goal);
    }

    static double distance(JSONObject dog, int points) {
        return Math.round(points * 100.0 / dog.optInt("points_per_mile", Seed.POINTS_PER_MILE)) / 100.0;
    }

    /**
     * Sleep score of the night that ends on day: the percentage of rest minutes among the minutes
     * with data in the dog's sleep interval (from sleep_score_start_hour, the evening before when it
     * is after the end hour, to sleep_score_end_hour); null without data.
     */
    Integer sleepScore(JSONObject dog, LocalDate day) {
        int start = dog.optInt("sleep_score_start_hour", Seed.SLEEP_START_HOUR), end = dog.optInt("sleep_score_end_hour", (Seed.SLEEP_START_HOUR + 8) % 24);
        ZoneId zone = zone(dog);
        long from = (start > end ? day.minusDays(1) : day).atTime(start, 0).atZone(zone).toEpochSecond();
        long to = day.atTime(end, 0).atZone(zone).toEpochSecond();
        int rest = 0, all = 0;
        for (int c : minutesOf(dog).subMap(from, true, to, false).values()) {
            all++;
            rest += c < dog.optInt("threshold_mellow", Seed.THRESHOLD_MELLOW) ? 1 : 0;
        }
        return all == 0 ? null : Math.round(100f * rest / all);
    }

    JSONObject dayRecord(JSONObject dog, LocalDate day, Totals t) throws JSONException {
        int goal = goalOn(dog, day);
        return new JSONObject().put("date", day.toString()).put("activity_value", t.value)
                .put("daily_target", goal).put("has_trophy", goal > 0 && t.value >= goal ? 1 : 0)
                .put("min_play", t.play).put("min_active", t.active).put("min_rest", t.rest + t.mellow)
                .put("distance_in_miles", distance(dog, t.value))
                .put("points_per_mile", dog.optInt("points_per_mile", Seed.POINTS_PER_MILE))
                .put("health_index", JSONObject.NULL).put("activity_kcalories", JSONObject.NULL)
                .put("sleep_score", sleepScore(dog, day) == null ? JSONObject.NULL : sleepScore(dog, day));
    }

    /** activity_series: one record per day (DAILY) or hour (HOURLY) with data in [from, to]. */
    JSONArray series(JSONObject dog, LocalDate from, LocalDate to, String resolution) throws JSONException {
        JSONArray records = new JSONArray();
        if ("HOURLY".equalsIgnoreCase(resolution)) {
            for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) {
                Totals[] hours = hours(dog, d);
                for (int h = 0; h < 24; h++)
                    if (hours[h] != null)
                        records.put(new JSONObject().put("date", String.format("%s %02d:00:00", d, h))
                                .put("activity_value", hours[h].value).put("daily_target", goalOn(dog, d))
                                .put("min_play", hours[h].play).put("min_active", hours[h].active)
                                .put("min_rest", hours[h].rest + hours[h].mellow));
            }
        } else {
            for (Map.Entry<LocalDate, Totals> e : days(dog).subMap(from, true, to, true).entrySet())
                records.put(dayRecord(dog, e.getKey(), e.getValue()));
        }
        return records;
    }

    static LocalDate weekStart(LocalDate d) {
        return d.with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY));
    }

    /**
     * chart_series: week = the 7 days of date's week, month = the days of date's month,
     * three_months = 13 weeks and year = 52 weeks ending with date's week (a point per week, dated
     * by its Sunday). The average is over the points that have a value.
     */
    JSONObject chart(JSONObject dog, LocalDate date, String period, JSONArray factors, TreeMap<LocalDate, Integer> steps) throws JSONException {
        List<LocalDate[]> points = new ArrayList<>();
        switch (period) {
            case "month":
                for (LocalDate d = date.withDayOfMonth(1); d.getMonth() == date.getMonth(); d = d.plusDays(1))
                    points.add(new LocalDate[]{d, d});
                break;
            case "three_months":
            case "year":
                int weeks = period.equals("year") ? 52 : 13;
                for (LocalDate w = weekStart(date).minusWeeks(weeks - 1); weeks-- > 0; w = w.plusWeeks(1))
                    points.add(new LocalDate[]{w, w.plusDays(6)});
                break;
            default:
                for (LocalDate d = weekStart(date), end = d.plusDays(6); !d.isAfter(end); d = d.plusDays(1))
                    points.add(new LocalDate[]{d, d});
        }
        TreeMap<LocalDate, Totals> days = days(dog);
        JSONObject out = new JSONObject();
        for (int f = 0; f < factors.length(); f++) {
            String factor = factors.getString(f);
            JSONArray data = new JSONArray();
            double sum = 0;
            int n = 0;
            for (int p = 0; p < points.size(); p++) {
                LocalDate[] span = points.get(p);
                Double value = value(dog, factor, span[0], span[1], days, steps);
                data.put(new JSONObject().put("date", span[0].toString()).put("value", value == null ? JSONObject.NULL : value));
                if (value != null) {
                    sum += value;
                    n++;
                }
            }
            out.put(factor, new JSONObject().put("series_data", data)
                    .put("series_average", n == 0 ? JSONObject.NULL : (Object) (Math.round(sum * 100 / n) / 100.0)));
        }
        return out;
    }

    /** A factor over [from, to]: the sum for a day, the daily mean over days with data for a week. */
    private Double value(JSONObject dog, String factor, LocalDate from, LocalDate to, TreeMap<LocalDate, Totals> days, TreeMap<LocalDate, Integer> steps) {
        if (factor.equals("weight_in_lbs"))
            return weightLbs(dog);
        if (factor.equals("user_steps")) {
            NavigableMap<LocalDate, Integer> s = steps == null ? null : steps.subMap(from, true, to, true);
            if (s == null || s.isEmpty())
                return null;
            double total = 0;
            for (int v : s.values())
                total += v;
            return Math.round(total * 100 / s.size()) / 100.0;
        }
        NavigableMap<LocalDate, Totals> span = days.subMap(from, true, to, true);
        if (factor.equals("activity_goal"))
            return (double) goalOn(dog, to);
        if (factor.equals("sleep_score")) {
            double sum = 0;
            int n = 0;
            for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) {
                Integer score = sleepScore(dog, d);
                if (score != null) {
                    sum += score;
                    n++;
                }
            }
            return n == 0 ? null : Math.round(sum * 100 / n) / 100.0;
        }
        if (span.isEmpty())
            return null;
        double sum = 0;
        for (Map.Entry<LocalDate, Totals> e : span.entrySet()) {
            Totals t = e.getValue();
            switch (factor) {
                case "activity": sum += t.value; break;
                case "distance_in_miles": sum += distance(dog, t.value); break;
                case "active_hours": sum += (t.active + t.play) / 60.0; break;
                case "rest_hours": sum += (t.rest + t.mellow) / 60.0; break;
                case "play_minutes": sum += t.play; break;
                default: return null;
            }
        }
        return Math.round(sum * 100 / span.size()) / 100.0;
    }

    static double weightLbs(JSONObject dog) {
        double w = dog.optDouble("weight", 0);
        return "kg".equalsIgnoreCase(dog.optString("weight_unit")) ? Math.round(w * 2.20462 * 10) / 10.0 : w;
    }

    static int ageMonths(JSONObject dog) {
        try {
            // the add-dog wizard sends the birthday without zero padding (2020-4-1)
            return (int) ChronoUnit.MONTHS.between(LocalDate.parse(dog.getString("birth").split("T")[0],
                    DateTimeFormatter.ofPattern("uuuu-M-d")), LocalDate.now());
        } catch (Exception e) {
            return 48;
        }
    }

    /** Mean daily points over the days with data, or -1 without data. */
    int average(JSONObject dog) {
        TreeMap<LocalDate, Totals> days = days(dog);
        if (days.isEmpty())
            return -1;
        long sum = 0;
        for (Totals t : days.values())
            sum += t.value;
        return (int) (sum / days.size());
    }

    private static boolean sameBand(JSONObject a, JSONObject b) {
        return Seed.ageRange(ageMonths(a)).equals(Seed.ageRange(ageMonths(b)))
                && Seed.weightRange(weightLbs(a)).equals(Seed.weightRange(weightLbs(b)));
    }

    private List<Integer> averages(JSONObject dog, List<JSONObject> all, String group) {
        List<Integer> list = new ArrayList<>();
        for (JSONObject other : all) {
            boolean in = group.equals("all") || (group.equals("band") ? sameBand(dog, other)
                    : dog.optJSONObject("breed1") != null && other.optJSONObject("breed1") != null
                    && dog.optJSONObject("breed1").optInt("id") == other.optJSONObject("breed1").optInt("id"));
            int avg = in ? average(other) : -1;
            if (avg >= 0)
                list.add(avg);
        }
        Collections.sort(list);
        return list;
    }

    /** Percentile p of a sorted list (nearest rank). */
    private static int percentile(List<Integer> sorted, double p) {
        return sorted.get(Math.max(0, (int) Math.ceil(p * sorted.size()) - 1));
    }

    /** The points at percentile p of a group ("band", "all" or "breed"); -1 when a breed group is too small. */
    int target(JSONObject dog, List<JSONObject> all, String group, double p) {
        return targetOf(dog, averages(dog, all, group), group, p);
    }

    private static int targetOf(JSONObject dog, List<Integer> averages, String group, double p) {
        if (averages.size() >= Seed.TARGET_MIN_DOGS)
            return percentile(averages, p);
        if (group.equals("breed"))
            return -1;
        return group.equals("all") ? Seed.referenceDailyPoints(p, 48, 40) : Seed.referenceDailyPoints(p, ageMonths(dog), weightLbs(dog));
    }

    JSONObject targets(JSONObject dog, List<JSONObject> all) throws JSONException {
        JSONObject t = new JSONObject().put("weight_range", Seed.weightRange(weightLbs(dog)))
                .put("age_range", Seed.ageRange(ageMonths(dog)))
                .put("breed_name", dog.optJSONObject("breed1") == null ? "" : dog.optJSONObject("breed1").optString("name"));
        String[][] groups = {{"weight_age_targets", "band"}, {"all_dogs_targets", "all"}, {"breed_targets", "breed"}};
        for (String[] g : groups) {
            List<Integer> averages = averages(dog, all, g[1]);
            if (targetOf(dog, averages, g[1], 0.5) < 0)
                continue;
            JSONObject values = new JSONObject();
            for (int i = 1; i <= 100; i++)
                values.put(Float.toString(i / 100f), targetOf(dog, averages, g[1], i / 100.0));
            t.put(g[0], values);
        }
        return t;
    }

    JSONObject analytics(JSONObject dog, List<JSONObject> all) throws JSONException {
        TreeMap<LocalDate, Totals> days = days(dog);
        int best = 0, restSum = 0, streak = 0, bestStreak = 0;
        long sum = 0;
        Map<LocalDate, Integer> weeks = new HashMap<>();
        LocalDate previous = null;
        for (Map.Entry<LocalDate, Totals> e : days.entrySet()) {
            Totals t = e.getValue();
            best = Math.max(best, t.value);
            sum += t.value;
            restSum += t.rest + t.mellow;
            weeks.merge(weekStart(e.getKey()), t.value, Integer::sum);
            int goal = goalOn(dog, e.getKey());
            boolean met = goal > 0 && t.value >= goal;
            streak = met ? (previous != null && previous.plusDays(1).equals(e.getKey()) ? streak + 1 : 1) : 0;
            previous = met ? e.getKey() : null;
            bestStreak = Math.max(bestStreak, streak);
        }
        // the current streak still runs when its last day is today or yesterday
        LocalDate today = today(dog);
        int current = previous != null && !previous.isBefore(today.minusDays(1)) ? streak : 0;
        List<Integer> band = averages(dog, all, "band"), everyone = averages(dog, all, "all");
        List<Integer> bandRest = new ArrayList<>();
        for (JSONObject other : all) {
            TreeMap<LocalDate, Totals> od = days(other);
            if (!od.isEmpty() && sameBand(dog, other)) {
                int r = 0;
                for (Totals t : od.values())
                    r += t.rest + t.mellow;
                bandRest.add(r / od.size());
            }
        }
        Collections.sort(bandRest);
        return new JSONObject().put("this_best_daily_activity", best)
                .put("this_best_week_activity", weeks.isEmpty() ? 0 : (int) Collections.max(weeks.values()))
                .put("this_current_goals_streak", current).put("this_best_goals_streak", bestStreak)
                .put("this_average_daily_activity", days.isEmpty() ? 0 : sum / days.size())
                .put("this_average_daily_rest_minutes", days.isEmpty() ? 0 : restSum / days.size())
                .put("median_same_age_weight_daily_activity", targetOf(dog, band, "band", 0.5))
                .put("median_same_age_weight_range_dogs_daily_rest_minutes", bandRest.isEmpty() ? 0 : percentile(bandRest, 0.5))
                .put("median_all_dogs_daily_activity", targetOf(dog, everyone, "all", 0.5));
    }

    /** The dashboard's "today" fields of a dog. */
    void today(JSONObject dog, JSONObject out) throws JSONException {
        LocalDate today = today(dog);
        Totals t = days(dog).get(today);
        if (t == null)
            t = new Totals();
        out.put("activity_date", today.toString()).put("activity_value", t.value)
                .put("min_play", t.play).put("min_active", t.active).put("min_mellow", t.mellow).put("min_rest", t.rest)
                .put("dist_in_miles", distance(dog, t.value));
        Totals[] hours = hours(dog, today);
        int n = 0;
        for (Totals h : hours)
            n += h == null ? 0 : 1;
        out.put("hourly_average", n == 0 ? 0 : t.value / n);
        Map.Entry<Long, Integer> last = minutesOf(dog).lastEntry();
        if (last != null) {
            // the dog's local time written with a Z, as the app reads it (it subtracts tzoffset)
            LocalDateTime local = LocalDateTime.ofInstant(Instant.ofEpochSecond(last.getKey()), zone(dog));
            out.put("last_min_time", local.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")))
                    .put("last_min_activity", last.getValue());
        }
    }

    /** Sum of points in [from, to] (both local days). */
    int sum(JSONObject dog, LocalDate from, LocalDate to) {
        int s = 0;
        for (Totals t : days(dog).subMap(from, true, to, true).values())
            s += t.value;
        return s;
    }
}
