/*
 * Compares three sources of resource ids: the constants of the hand-written R class, the symbol
 * file aapt wrote, and the ids the runtime resolves by name. Each int line of the symbol file must
 * agree with both of the others.
 */
package com.telrovik.android;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every resource aapt packed has the id the hand-written R.java gives it (public.xml pins them). */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

    @Test
    public void aaptSymbolsMatchHandWrittenR() throws Exception {
        Map<String, Integer> fromR = new TreeMap<>();
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field f : type.getDeclaredFields()) {
                // Keys take the form type/name, such as string/app_name, matching the symbol
                // file's second and third tokens.
                fromR.put(type.getSimpleName() + "/" + f.getName(), f.getInt(null));
            }
        }
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int count = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("aapt.symbols")), StandardCharsets.UTF_8)) {
            String[] t = line.trim().split("\\s+"); // int string app_name 0x7f070000
            // Only four-token lines starting with int are single ids; styleable arrays start with
            // int[] and are skipped.
            if (t.length == 4 && t[0].equals("int")) {
                String key = t[1] + "/" + t[2];
                // Parsed as long, then narrowed, so any 32-bit hex value fits; 0x7f070000 gives
                // 2131165184.
                int id = (int) Long.parseLong(t[3].substring(2), 16);
                assertEquals(key, Integer.valueOf(id), fromR.get(key));
                assertEquals(key, id, res.getIdentifier(t[2], t[1], "com.telrovik.android"));
                count++;
            }
        }
        // The total pins the resource count, so adding or removing a resource fails here until the
        // number changes.
        assertEquals(315, count);
    }
}
