/*
 * Seed data of the backend stand-in (test scope), built in code: breeds, medical conditions,
 * subscription plans, invitation codes, the partner pages, the firmware releases of each collar
 * hardware (images built here, with their real CRC) and the reference activity distribution the
 * goal targets fall back on while the stand-in holds too few dogs.
 */
package tordevik.com.android.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class Seed {

    private Seed() {
    }

    static final String[] BREEDS = {"Mixed Breed", "Australian Shepherd", "Beagle", "Bernese Mountain Dog",
            "Border Collie", "Boston Terrier", "Boxer", "Bulldog", "Cavalier King Charles Spaniel", "Chihuahua",
            "Dachshund", "Doberman Pinscher", "French Bulldog", "German Shepherd", "Golden Retriever",
            "Great Dane", "Havanese", "Jack Russell Terrier", "Labrador Retriever", "Maltese", "Miniature Schnauzer",
            "Pembroke Welsh Corgi", "Pomeranian", "Poodle", "Pug", "Rottweiler", "Shetland Sheepdog", "Shih Tzu",
            "Siberian Husky", "Vizsla", "Yorkshire Terrier"};

    static final String[] MEDICAL_CONDITIONS = {"Allergies", "Arthritis", "Diabetes", "Epilepsy",
            "Heart disease", "Hip dysplasia", "Hypothyroidism", "Kidney disease", "Obesity", "Recovering from surgery"};

    /** Plan id, name, months, price in cents. */
    static final Object[][] PLANS = {
            {"SUBSCRIPTION_TYPE_MONTHLY", "Monthly", 1, 995},
            {"SUBSCRIPTION_TYPE_ONE_YEAR", "1 year", 12, 9540},
            {"SUBSCRIPTION_TYPE_TWO_YEAR", "2 years", 24, 16680},
            {"SUBSCRIPTION_TYPE_THREE_YEAR", "3 years", 36, 21420}};

    /** Months both sides get for a code shared by a subscriber (dogs_invitation_code_to_share). */
    static final int USER_CODE_MONTHS = 1;

    /** Firmware releases per hardware list (v1, v2, gps, v4), oldest first; the last is the latest. */
    static final String[][] FIRMWARE = {
            {"v1", "0.6.0", "0.7.2"},
            {"v2", "2.0.4", "2.1.0"},
            {"gps", "3.0.2", "3.1.0"},
            {"v4", "4.0.1", "4.1.0"}};

    /** The firmware list of the collar hardware as the dog JSON names it. */
    static String firmwareList(String hardware) {
        if (hardware == null)
            return null;
        switch (hardware) {
            case "fitbarkv1": return "v1";
            case "fitbarkv2":
            case "fitbarkv2_bl": return "v2";
            case "fitbarkv3": return "gps";
            case "fitbarkv4": return "v4";
            default: return null;
        }
    }

    static String latestFirmware(String hardware) {
        String list = firmwareList(hardware);
        for (String[] f : FIRMWARE)
            if (f[0].equals(list))
                return f[f.length - 1];
        return null;
    }

    /** File name of a release under firmware/{list}/. */
    static String firmwarePath(String list, String version) {
        return list.equals("v1") ? version + ".bin" : "tordevik_" + list + "_" + version + ".zip";
    }

    /**
     * The image of a release: for v1 the 128 KiB image the v1 service checks by length and CRC, for
     * the others a Nordic DFU package (manifest.json, application image and init packet).
     */
    static byte[] firmwareImage(String list, String version) throws IOException {
        byte[] image = new byte[list.equals("v1") ? 131072 : 24576];
        new Random((list + version).hashCode()).nextBytes(image);
        if (list.equals("v1"))
            return image;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(entry("manifest.json"));
            zip.write(("{\"manifest\":{\"application\":{\"bin_file\":\"application.bin\",\"dat_file\":\"application.dat\"}}}")
                    .getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(entry("application.bin"));
            zip.write(image);
            zip.putNextEntry(entry("application.dat"));
            zip.write(String.format("%s %d %04X", version, image.length, crc16(image)).getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    private static ZipEntry entry(String name) {
        ZipEntry e = new ZipEntry(name);
        e.setTime(0);
        return e;
    }

    /** CRC-16/XMODEM (polynomial 0x1021, initial 0), as the app's CrcCalc computes it. */
    static int crc16(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= (b & 0xff) << 8;
            for (int i = 0; i < 8; i++)
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            crc &= 0xffff;
        }
        return crc;
    }

    static JSONObject partnerPages(String partner, String root) throws JSONException {
        if (!partner.equals("ELANCO"))
            return null;
        return new JSONObject()
                .put("intro_header", "Health tracking with your veterinarian")
                .put("intro_text", "Your collar subscription includes a partner program. Share your dog's activity with its veterinary team.")
                .put("intro_image_url", root + "static/partner/elanco_intro.png")
                .put("consent_header", "Share activity data")
                .put("consent_text", "I agree that my dog's activity and health data are shared with the partner program.")
                .put("consent_image_url", root + "static/partner/elanco_consent.png")
                .put("consent_identifier", "ELANCO_DATA_SHARING_V1");
    }

    // Activity defaults of a new dog, in raw points (counts per minute).
    static final int THRESHOLD_MELLOW = 10;
    static final int THRESHOLD_ACTIVE = 40;
    static final int THRESHOLD_PLAY = 100;
    static final int POINTS_PER_MILE = 1200;
    static final int SLEEP_START_HOUR = 22;

    /**
     * Reference daily points at percentile p (0..1) of dogs of an age and weight: the shape used
     * for targets while fewer than TARGET_MIN_DOGS dogs of a group have data.
     */
    static int referenceDailyPoints(double p, int ageMonths, double weightLbs) {
        double age = ageMonths < 12 ? 1.2 : ageMonths < 36 ? 1.1 : ageMonths < 84 ? 1.0 : ageMonths < 120 ? 0.85 : 0.7;
        double weight = weightLbs < 20 ? 0.9 : weightLbs < 50 ? 1.0 : weightLbs < 90 ? 1.05 : 0.95;
        return (int) Math.round((3000 + 22000 * Math.pow(p, 1.6)) * age * weight);
    }

    static final int TARGET_MIN_DOGS = 5;

    /** A Fitbit account's daily step goal (Fitbit's default). */
    static final int FITBIT_STEP_GOAL = 10000;

    static String ageRange(int ageMonths) {
        return ageMonths < 12 ? "Puppy" : ageMonths < 36 ? "Young" : ageMonths < 84 ? "Adult" : ageMonths < 120 ? "Mature" : "Senior";
    }

    static String weightRange(double weightLbs) {
        return weightLbs < 20 ? "Small" : weightLbs < 50 ? "Medium" : weightLbs < 90 ? "Large" : "Giant";
    }

    static JSONArray breeds() throws JSONException {
        JSONArray a = new JSONArray();
        for (int i = 0; i < BREEDS.length; i++)
            a.put(breed(i + 1));
        return a;
    }

    static JSONObject breed(int id) throws JSONException {
        if (id < 1 || id > BREEDS.length)
            return null;
        String name = BREEDS[id - 1];
        return new JSONObject().put("id", id).put("name", name)
                .put("slug", name.toLowerCase().replace(' ', '-')).put("not_a_dog", false);
    }

    static JSONObject medicalCondition(int id) throws JSONException {
        if (id < 1 || id > MEDICAL_CONDITIONS.length)
            return null;
        return new JSONObject().put("id", id).put("name", MEDICAL_CONDITIONS[id - 1]);
    }
}
