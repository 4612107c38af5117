// Build tool: rewrites a library jar built on the old support library (not served) to the androidx names.
import java.io.*;
import java.util.*;
import java.util.zip.*;
import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

public class Remap {
    /**
     * Prefixes are tried top to bottom and the first match wins, so the ViewPager and Pager rows
     * must stay above the general android/support/v4/view/ row; for example
     * android/support/v4/view/PagerAdapter becomes androidx/viewpager/widget/PagerAdapter.
     */
    static final String[][] NAMES = {
        {"android/support/annotation/", "androidx/annotation/"},
        {"android/support/v4/util/", "androidx/collection/"},
        {"android/support/v4/view/ViewPager", "androidx/viewpager/widget/ViewPager"},
        {"android/support/v4/view/Pager", "androidx/viewpager/widget/Pager"},
        {"android/support/v4/view/", "androidx/core/view/"},
    };

    public static void main(String[] args) throws IOException {
        Remapper remapper = new Remapper() {
            @Override
            public String map(String name) {
                // Internal names with no listed prefix, such as java/lang/Object, come back
                // unchanged.
                for (String[] n : NAMES) {
                    if (name.startsWith(n[0])) return n[1] + name.substring(n[0].length());
                }
                return name;
            }
        };
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(args[0]));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(args[1]))) {
            // args[0] is the input jar and args[1] the output; every entry is copied, class files
            // rewritten and all others byte for byte.
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                byte[] data = in.readAllBytes();
                String name = e.getName();
                if (name.endsWith(".class")) {
                    ClassReader reader = new ClassReader(data);
                    ClassWriter writer = new ClassWriter(0);
                    reader.accept(new ClassRemapper(writer, remapper), 0);
                    data = writer.toByteArray();
                    // Drops the six characters of .class so the entry path is mapped as a class
                    // name, e.g. android/support/v4/util/ArrayMap.class becomes
                    // androidx/collection/ArrayMap.class.
                    name = remapper.map(name.substring(0, name.length() - 6)) + ".class";
                }
                out.putNextEntry(new ZipEntry(name));
                out.write(data);
            }
        }
    }
}
