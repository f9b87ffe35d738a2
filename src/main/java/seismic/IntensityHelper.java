package seismic;

// Modified Mercalli Intensity (MMI) from magnitude and distance, with a colour and a Turkish name per level
public final class IntensityHelper {

    // Arka plan renkleri: her seviye ayrı, beyaz yazı okunacak kadar koyu (I..XII)
    private static final int[] COLORS = {
            0xFF37474F, // I    koyu gri-mavi
            0xFF1565C0, // II   mavi
            0xFF00838F, // III  camgöbeği
            0xFF2E7D32, // IV   yeşil
            0xFF558B2F, // V    zeytin yeşili
            0xFF9E6A00, // VI   koyu sarı
            0xFFBF360C, // VII  koyu turuncu
            0xFFC62828, // VIII kırmızı
            0xFF8E0000, // IX   koyu kırmızı
            0xFFAD1457, // X    koyu pembe
            0xFF6A1B9A, // XI   mor
            0xFF311B92  // XII  koyu mor
    };

    private static final String[] NAMES = {
            "I - Hissedilmez",
            "II - Çok Hafif",
            "III - Hafif",
            "IV - Orta",
            "V - Biraz Güçlü",
            "VI - Güçlü",
            "VII - Çok Güçlü",
            "VIII - Hasar Verici",
            "IX - Yıkıcı",
            "X - Çok Yıkıcı",
            "XI - Felaket",
            "XII - Tam Yıkım"
    };

    // Formül: MMI = 1.5*M - 3*log10(R) + 2 (R en az 1 km), 1..12 arasına sıkıştırılır
    // Örnek: M5, 10 km -> VII; M5, 300 km -> II
    public static int computeIntensity(double magnitude, double distanceKm) {
        double mmi = 1.5 * magnitude - 3.0 * Math.log10(Math.max(distanceKm, 1.0)) + 2.0;
        return (int) Math.max(1, Math.min(12, Math.round(mmi)));
    }

    public static int colorFor(int mmi) {
        return COLORS[Math.max(1, Math.min(12, mmi)) - 1];
    }

    public static String describe(int mmi) {
        return NAMES[Math.max(1, Math.min(12, mmi)) - 1];
    }
}
