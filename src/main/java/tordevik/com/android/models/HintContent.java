/*
 * Holds one tutorial hint: a screen point and radius, a TutorialView.Position value, and a title
 * and description, kept in public mutable fields that the constructor sets without checks.
 */
package tordevik.com.android.models;

import tordevik.com.android.components.TutorialView;

public class HintContent {
    public float positionX;
    public float positionY;
    public float radius;
    public TutorialView.Position pos;
    public String title;
    public String des;

    public HintContent(float posX, float posY, float r, TutorialView.Position pos, String t, String des) {
        this.positionX = posX;
        this.positionY = posY;
        this.radius = r;
        this.pos = pos;
        this.title = t;
        this.des = des;
    }
}
