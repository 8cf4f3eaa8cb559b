/*
 * Holds one entry of a points ranking: a slug and name, weekly, monthly and lifetime point totals,
 * a last-sync time kept as raw text, a flag for whether the entry is the user's own, and a
 * relation label. All fields are plain mutable properties with getters and setters and no
 * validation.
 */
package tordevik.com.android.models;

public class TopDogElement {
    private String name;
    private String slug;
    private int points_weekly;
    private int points_monthly;
    private int points_lifetime;
    private String lastSyncTime;
    /**
     * Exposed through isUser and setUser, following bean naming for a boolean.
     */
    private boolean isUser;
    /**
     * The constructor does not set it, so it stays null until setPointsStr is called; nothing here
     * derives it from the point totals.
     */
    private String pointsStr;
    private String relation;

    /**
     * pw, pm and pl fill the weekly, monthly and lifetime totals in that order.
     */
    public TopDogElement(final String slug, final String name, final int pw, final int pm, final int pl, final String lastSyncTime, final boolean isUser, final String relation){
        this.slug = slug;
        this.name = name;
        this.points_weekly = pw;
        this.points_monthly = pm;
        this.points_lifetime = pl;
        this.lastSyncTime = lastSyncTime;
        this.isUser = isUser;
        this.relation = relation;
    }

    public String getSlug() {
        return slug;
    }

    public void setSlug(final String slug) {
        this.slug = slug;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public int getPoints_weekly() {
        return points_weekly;
    }

    public void setPoints_weekly(final int points_weekly) {
        this.points_weekly = points_weekly;
    }

    public int getPoints_monthly() {
        return points_monthly;
    }

    public void setPoints_monthly(final int points_monthly) {
        this.points_monthly = points_monthly;
    }

    public int getPoints_lifetime() {
        return points_lifetime;
    }

    public void setPoints_lifetime(final int points_lifetime) {
        this.points_lifetime = points_lifetime;
    }

    public String getLastSyncTime() {
        return lastSyncTime;
    }

    public void setLastSyncTime(final String lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }

    public boolean isUser() {
        return isUser;
    }

    public void setUser(final boolean user) {
        isUser = user;
    }

    public String getPointsStr() {
        return pointsStr;
    }

    public void setPointsStr(final String pointsStr) {
        this.pointsStr = pointsStr;
    }

    public String getRelation() {
        return relation;
    }

    public void setRelation(final String relation) {
        this.relation = relation;
    }
}
