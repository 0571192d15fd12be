/*
 * Exercises a property-list, JSON, string, timer and array library under Robolectric. The first
 * test writes a nested dictionary as an XML property list and reads it back three ways: the stream
 * parser, dictionaryWithContentsOfFile and the raw text. The other tests pin down parse failures,
 * JSON conversion, the string helpers' rules, error propagation from streams, timer invalidation
 * on the main looper and sorting by selector. Timer ticks arrive only when the test advances the
 * main looper's clock.
 */
package com.welteno.mocha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welteno.mocha.support.Selector;
import com.welteno.mocha.support.Support;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MochaTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void dictionaryWrittenToFileReadsBackWithNestedContainers() throws Exception {
        NSMutableDictionary inner = new NSMutableDictionary();
        // The < and & must survive the XML round trip, so the writer has to escape them and the
        // reader has to unescape them.
        inner.setObjectForKey("a < b & c", "text");
        inner.setObjectForKey(Double.valueOf(2.5), "real");
        NSMutableDictionary dict = new NSMutableDictionary();
        dict.setObjectForKey(NSArray.arrayWithObjects(Integer.valueOf(1), "two", Boolean.TRUE, inner), "list");
        // 1L << 40 is 1099511627776, beyond int range, so this checks that a large integer comes
        // back as the same Long.
        dict.setObjectForKey(Long.valueOf(1L << 40), "big");
        dict.setObjectForKey(Boolean.FALSE, "flag");
        dict.setObjectForKey(new java.util.Date(1300000000000L), "when");
        // Byte 255 is -1 as a Java byte, so this checks that the data encoding keeps the top value
        // intact.
        dict.setObjectForKey(NSData.dataWithBytesNoCopy(new byte[] {0, 1, 2, (byte)255}), "blob");
        dict.setObjectForKey(new NSMutableDictionary(), "empty");

        File file = new File(folder.getRoot(), "saved.plist");
        // Passing true asks for an atomic write; the return value reports success.
        assertTrue(dict.writeToFileAtomically(file.getPath(), true));

        InputStream input = new FileInputStream(file);
        NSDictionary read = (NSDictionary)NSPropertyListSerialization.propertyListWithStreamOptionsFormatAndError(input,
                NSPropertyListSerialization.NSPropertyListReadOptions.Default,
                NSPropertyListSerialization.NSPropertyListFormat.XMLFormat_v1_0, null);
        input.close();

        NSArray list = (NSArray)read.objectForKey("list");
        // Compares the whole list and then the nested dictionary on its own, so a mismatch inside
        // the container is caught at either level.
        assertTrue(NSArray.arrayWithObjects(Integer.valueOf(1), "two", Boolean.TRUE, inner).isEqualToArray(list));
        assertEquals(inner, list.objectAtIndex(3));
        assertEquals(Long.valueOf(1L << 40), read.objectForKey("big"));
        assertEquals(Boolean.FALSE, read.objectForKey("flag"));
        assertEquals(new java.util.Date(1300000000000L), read.objectForKey("when"));
        assertEquals(NSData.dataWithBytesNoCopy(new byte[] {0, 1, 2, (byte)255}), read.objectForKey("blob"));
        assertEquals(0, ((NSDictionary)read.objectForKey("empty")).count());
        // Six keys (list, big, flag, when, blob and empty); the empty dictionary must still be
        // written as an entry.
        assertEquals(6, read.count());

        // Support gets the application context before dictionaryWithContentsOfFile; the stream
        // read above ran without it.
        Support.setContext(RuntimeEnvironment.getApplication());
        NSDictionary again = NSDictionary.dictionaryWithContentsOfFile(file.getPath());
        assertEquals(6, again.count());
        assertTrue(list.isEqualToArray((NSArray)again.objectForKey("list")));
        // The file itself must be XML text rather than a binary property list.
        assertTrue(NSString.stringWithContentsOfFileEncodingAndError(file.getPath(), NSStringEncoding.UTF8, null).startsWith("<?xml"));
    }

    @Test
    public void unreadablePropertyListGivesNullAndError() {
        com.welteno.mocha.support.Out<NSError> error = new com.welteno.mocha.support.Out<NSError>();
        // <bogus/> is not a property-list element, so the parse must fail as a whole rather than
        // skip that value.
        Object result = NSPropertyListSerialization.propertyListWithStreamOptionsFormatAndError(
                new java.io.ByteArrayInputStream("<plist><dict><key>k</key><bogus/></dict></plist>".getBytes()),
                NSPropertyListSerialization.NSPropertyListReadOptions.Default,
                NSPropertyListSerialization.NSPropertyListFormat.XMLFormat_v1_0, error);
        // Failure shows up as a null result plus a filled error holder, not as an exception.
        assertEquals(null, result);
        assertTrue(error.hasValue());
    }

    @Test
    public void jsonToDictionaryAndArrayAndBack() throws Exception {
        // The Java escapes produce JSON whose name value holds escaped quotes, which must decode
        // to duck "one".
        NSDictionary dict = NSString.JSONValue("{\"name\":\"duck \\\"one\\\"\",\"count\":3,\"nested\":{\"ok\":true},\"items\":[1,{\"x\":\"y\"}]}");
        assertEquals("duck \"one\"", dict.objectForKey("name"));
        assertEquals(Boolean.TRUE, ((NSDictionary)dict.objectForKey("nested")).objectForKey("ok"));
        NSArray items = (NSArray)dict.objectForKey("items");
        assertEquals("y", ((NSDictionary)items.objectAtIndex(1)).objectForKey("x"));

        // The same object without the items array is turned back into a JSON string and parsed by
        // org.json, proving that the quotes are escaped again and that numbers and booleans keep
        // their types.
        NSDictionary flat = NSString.JSONValue("{\"name\":\"duck \\\"one\\\"\",\"count\":3,\"nested\":{\"ok\":true}}");
        JSONObject back = new JSONObject(NSDictionary.JSONStringFromDictionary(flat));
        assertEquals("duck \"one\"", back.getString("name"));
        assertEquals(3, back.getInt("count"));
        assertTrue(back.getJSONObject("nested").getBoolean("ok"));

        // Array output uses braces with a comma and spaces between the items, the form pinned
        // here.
        assertEquals("{ 1, \"a\" }", NSArray.JSONStringFromArray(NSArray.arrayFromJSON(new JSONArray("[1,\"a\"]"))));
        // Text that is not JSON gives an empty dictionary rather than null.
        assertEquals(0, NSString.JSONValue("not json").count());
    }

    @Test
    public void stringHelpersFollowTheirRules() {
        // Each %@ takes the next argument's text in order; "$1" is inserted as it is, not read as
        // a replacement group.
        assertEquals("a $1 b 2", NSString.stringWithFormat("a %@ b %@", "$1", 2));
        assertTrue(NSString.boolValue("Yes"));
        // A non-zero number counts as true, as "Yes" does; "no", "0" and null give false.
        assertTrue(NSString.boolValue("7"));
        assertFalse(NSString.boolValue("0"));
        assertFalse(NSString.boolValue("no"));
        assertFalse(NSString.boolValue(null));
        assertEquals(42, NSString.intValue("42"));
        // Trailing non-digits make the whole value 0 rather than the leading 4.
        assertEquals(0, NSString.intValue("4x"));
        assertEquals("5d41402abc4b2a76b9719d911017c592", NSString.MD5Hash("hello"));
        NSArray parts = NSString.pathComponents("/usr//local/bin");
        // An absolute path keeps "/" as its first component, and the empty piece between the
        // doubled slashes is dropped.
        assertEquals("/ usr local bin", parts.componentsJoinedByString(" "));
        assertEquals("a b", NSString.pathComponents("a/b").componentsJoinedByString(" "));
        // Unlike path splitting, empty pieces are kept here, trailing ones included: "1.2.." gives
        // 1, 2, "" and "".
        assertEquals("1|2||", NSString.componentsSeparatedByString("1.2..", ".").componentsJoinedByString("|"));
        // The separator is matched literally, so "|" is not read as a regular-expression
        // alternation.
        assertEquals("x,y", NSString.componentsSeparatedByString("x|y", "|").componentsJoinedByString(","));
    }

    @Test(expected = IOException.class)
    public void streamReadErrorIsThrownNotTakenForTheWholeString() throws Exception {
        NSString.convertStreamToStringWithStringEncoding(new InputStream() {
            public int read() throws IOException {
                throw new IOException("cut off");
            }
        }, NSStringEncoding.UTF8);
    }

    /**
     * Timer target: Selector("tick") names its public tick(NSTimer) method, and count records how
     * often that method ran.
     */
    public static class Ticks {
        int count;

        public void tick(NSTimer timer) {
            count++;
        }
    }

    @Test
    public void invalidatedRepeatingTimerFiresNoMore() {
        Ticks ticks = new Ticks();
        // Interval 1 with repeats: idling 2500 ms on the main looper fires it at 1 s and 2 s,
        // which gives 2.
        NSTimer timer = NSTimer.scheduledTimerWithTimeIntervalTargetSelectorRepeats(1, ticks, new Selector("tick"), true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(2, ticks.count);
        timer.invalidate();
        // Five more seconds would add ticks if invalidate had not stopped the timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(2, ticks.count);
    }

    @Test
    public void arraySortsBySelector() {
        // compareTo gives the strings' natural order.
        NSArray sorted = NSArray.arrayWithObjects("pear", "apple", "fig").sortedArrayUsingSelector(new Selector("compareTo"));
        assertEquals("apple, fig, pear", sorted.componentsJoinedByString(", "));
    }
}
