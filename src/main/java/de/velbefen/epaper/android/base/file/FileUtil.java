/*
 * Text helpers for small files: one rewrites a file after swapping the first pattern match, the
 * other logs each line at debug level. Both read the whole file line by line and log failures
 * instead of throwing.
 */
package de.velbefen.epaper.android.base.file;

import de.velbefen.android.generic.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileUtil {

    /**
     * Replaces the first match of the pattern inside the file with group 1 followed by the replacement.
     */
    public static void replace2ndGroupInsideFile(File file, Pattern pattern, String replacement) {
        BufferedReader reader = null;
        PrintWriter writer = null;

        // All lines are held in memory, so the file is only truncated by the writer after reading
        // has finished.
        List<String> fileLines = new ArrayList<String>();

        try {
            reader = new BufferedReader(new FileReader(file));

            boolean patternFound = false;
            String line = reader.readLine();
            while(line != null) {
                if(!patternFound) {
                    Matcher matcher = pattern.matcher(line);
                    if(matcher.find()) {
                        // Only the first match is replaced, even where the line holds several.
                        patternFound = true;
                        // The match becomes group 1 plus the quoted replacement, so $ and \ in it
                        // stay literal; e.g. pattern (version=)(\d+) on "version=3" with "4" gives
                        // "version=4".
                        line = matcher.replaceFirst("$1" + Matcher.quoteReplacement(replacement));
                        // The pattern needs a second group, otherwise group(2) throws and the
                        // catch logs it before the file is opened for writing, leaving the file
                        // unchanged.
                        Log.debug("FileUtil - value to be replaced in file: " + matcher.group(2));
                    }
                }
                fileLines.add(line);
                line = reader.readLine();
            }
            reader.close();

            writer = new PrintWriter(file);
            for(String line2 : fileLines) {
                // println ends every line, the last included, with the platform line separator,
                // whatever the file used before.
                writer.println(line2);
            }
            writer.close();

        } catch(Exception e) {
            Log.error("Cannot replace text inside file", e);
        } finally {
            if(writer != null) {
                writer.close();
            }
            if(reader != null) {
                try {
                    reader.close();
                } catch(Exception e) {
                    //ignored
                }
            }
        }
    }

    public static void debugFileContent(File file) {
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new FileReader(file));

            String line = reader.readLine();
            while(line != null) {
                Log.debug("FileUtil: " + line);
                line = reader.readLine();
            }
            reader.close();
        } catch(Exception e) {
            Log.error("Cannot replace text inside file", e);
        } finally {
            if(reader != null) {
                try {
                    reader.close();
                } catch(Exception e) {
                    // ignored
                }
            }
        }
    }

}
