#!/usr/bin/env python3
"""Resource step of the Maven build (run by exec-maven-plugin in generate-sources).

1. Unpacks every AAR that maven-dependency-plugin copied to target/aar/{main,test}: its classes
   (classes.jar and libs/*.jar) go into target/classes, or target/test-classes for test-only AARs,
   and its res/ is rewritten where Debian's aapt (v1) rejects newer syntax.
2. Pins the numbers of the checked-in R.java files with a generated public.xml (and ids.xml).
3. Runs one `aapt package` over the app's and every library's res into target/app.ap_.
4. Fails if aapt moved a pinned number, then writes each library's R class from its R.txt with the
   final values, and Robolectric's test_config.properties.
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(BASE, "target")
MANIFEST = os.path.join(BASE, "src", "main", "AndroidManifest.xml")
APP_RES = os.path.join(BASE, "src", "main", "res")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.bravovel.chatixai"


def unpack_aars():
    main = sorted(glob.glob(os.path.join(TARGET, "aar", "main", "*.aar")))
    main_names = {os.path.basename(a) for a in main}
    test_only = [a for a in sorted(glob.glob(os.path.join(TARGET, "aar", "test", "*.aar")))
                 if os.path.basename(a) not in main_names]
    libraries = []
    for aar, classes in [(a, "classes") for a in main] + [(a, "test-classes") for a in test_only]:
        out = os.path.join(TARGET, "aar-unpacked", os.path.basename(aar)[:-4])
        shutil.rmtree(out, ignore_errors=True)
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(os.path.join(TARGET, classes),
                                 [n for n in z.namelist() if not n.startswith("META-INF/")
                                  or n.endswith(".kotlin_module")])
        if classes == "classes":
            libraries.append(out)
    return libraries


def fix_library_res(res):
    """Rewrites the syntax that aapt v1 rejects, in the unpacked copy only."""
    for path in glob.glob(os.path.join(res, "*", "*.xml")):
        with open(path, encoding="utf-8") as f:
            text = f.read()
        fixed = text
        if os.path.basename(os.path.dirname(path)).startswith("values"):
            fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', fixed)
            fixed = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', fixed)
            fixed = re.sub(r'<attr\s+format="[^"]*"\s+(name="android:)', r"<attr \1", fixed)
            fixed = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", fixed)
            fixed = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                           r'<item type="fraction" name="\1">\2</item>', fixed)
        else:
            fixed = fixed.replace('"@id/', '"@+id/')
        if fixed != text:
            with open(path, "w", encoding="utf-8") as f:
                f.write(fixed)


def checked_in_r():
    """{package: {(type, name): value}} from the R.java files under src/main/java."""
    result = {}
    for path in glob.glob(os.path.join(BASE, "src", "main", "java", "**", "R.java"), recursive=True):
        with open(path, encoding="utf-8") as f:
            text = f.read()
        package = re.search(r"^package ([\w.]+);", text, re.M).group(1)
        entries = {}
        for cls in re.finditer(r"class (\w+) \{(.*?)\n    \}", text, re.S):
            for name, value in re.findall(r"public static int (\w+) = (\d+);", cls.group(2)):
                entries[(cls.group(1), name)] = int(value)
        result[package] = entries
    return result


VALUE_TAGS = {"string": "string", "color": "color", "dimen": "dimen", "style": "style",
              "bool": "bool", "integer": "integer", "array": "array", "string-array": "array",
              "integer-array": "array", "plurals": "plurals", "drawable": "drawable",
              "fraction": "fraction"}


def defined_resources(res_dirs):
    """The (type, name) pairs that the res folders define, ids aside."""
    found = set()
    for res in res_dirs:
        for folder in glob.glob(os.path.join(res, "*")):
            kind = os.path.basename(folder).split("-")[0]
            for path in glob.glob(os.path.join(folder, "*")):
                if kind != "values":
                    found.add((kind, os.path.basename(path).split(".")[0]))
                    continue
                with open(path, encoding="utf-8") as f:
                    text = f.read()
                for tag, attrs in re.findall(r"<([\w-]+)\s([^>]*\bname=\"[^\"]+\"[^>]*)>", text):
                    name = re.search(r'\bname="([^"]+)"', attrs).group(1)
                    if tag == "item":
                        kind_attr = re.search(r'\btype="([^"]+)"', attrs)
                        if kind_attr:
                            found.add((kind_attr.group(1), name))
                    elif tag in VALUE_TAGS:
                        found.add((VALUE_TAGS[tag], name.replace(".", "_")))
    return found


def write_pins(pinned, style_names):
    values = os.path.join(TARGET, "res-pins", "values")
    os.makedirs(values, exist_ok=True)
    with open(os.path.join(values, "public.xml"), "w", encoding="utf-8") as f:
        f.write("<resources>\n")
        for (kind, name), value in sorted(pinned.items()):
            f.write('    <public type="%s" name="%s" id="0x%08x"/>\n'
                    % (kind, style_names.get(name, name) if kind == "style" else name, value))
        f.write("</resources>\n")
    with open(os.path.join(values, "ids.xml"), "w", encoding="utf-8") as f:
        f.write("<resources>\n")
        for kind, name in sorted(pinned):
            if kind == "id":
                f.write('    <item type="id" name="%s"/>\n' % name)
        f.write("</resources>\n")


def read_symbols(path):
    """R.txt lines as {(type, name): (java type, value text)}."""
    symbols = {}
    with open(path, encoding="utf-8") as f:
        for line in f:
            parts = line.strip().split(" ", 3)
            if len(parts) == 4:
                symbols[(parts[1], parts[2])] = (parts[0], parts[3])
    return symbols


def write_library_r(library, final, skip):
    r_txt = os.path.join(library, "R.txt")
    if not os.path.exists(r_txt) or os.path.getsize(r_txt) == 0:
        return None
    with open(os.path.join(library, "AndroidManifest.xml"), encoding="utf-8") as f:
        package = re.search(r'package="([^"]+)"', f.read()).group(1)
    if package in skip:
        return None
    classes = {}
    for (kind, name), (java_type, value) in read_symbols(r_txt).items():
        java_type, value = final.get((kind, name), (java_type, value))
        classes.setdefault(kind, []).append("        public static %s %s = %s;"
                                            % (java_type, name, value.replace("{", "new int[] {")))
    folder = os.path.join(TARGET, "generated-sources", "r", *package.split("."))
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, "R.java"), "w", encoding="utf-8") as f:
        f.write("package %s;\n\npublic final class R {\n" % package)
        for kind, lines in sorted(classes.items()):
            f.write("    public static final class %s {\n%s\n    }\n" % (kind, "\n".join(sorted(lines))))
        f.write("}\n")
    return package


def main():
    os.makedirs(os.path.join(TARGET, "tmp"), exist_ok=True)
    libraries = unpack_aars()
    library_res = [os.path.join(l, "res") for l in libraries if os.path.isdir(os.path.join(l, "res"))]
    for res in library_res:
        fix_library_res(res)

    r_files = checked_in_r()
    defined = defined_resources([APP_RES] + library_res)
    style_names = {n.replace(".", "_"): n for res in [APP_RES] + library_res
                   for p in glob.glob(os.path.join(res, "values*", "*.xml"))
                   for n in re.findall(r'<style name="([^"]+)"', open(p, encoding="utf-8").read())}
    pinned = {}
    for package, entries in r_files.items():
        for (kind, name), value in entries.items():
            # aapt v1 cannot pin attrs, and a styleable is no resource of its own.
            if kind in ("attr", "styleable"):
                continue
            if kind == "id" or (kind, name) in defined:
                pinned[(kind, name)] = value
    write_pins(pinned, style_names)

    command = ["aapt", "package", "-f", "--auto-add-overlay", "-M", MANIFEST, "-I", FRAMEWORK,
               "-S", os.path.join(TARGET, "res-pins"), "-S", APP_RES]
    for res in library_res:
        command += ["-S", res]
    # aapt writes R.txt only beside an R.java; that one is not compiled.
    os.makedirs(os.path.join(TARGET, "aapt-r"), exist_ok=True)
    command += ["-F", os.path.join(TARGET, "app.ap_"), "-m", "-J", os.path.join(TARGET, "aapt-r"),
                "--output-text-symbols", TARGET]
    subprocess.run(command, check=True)

    final = read_symbols(os.path.join(TARGET, "R.txt"))
    moved = ["%s/%s: 0x%08x became %s" % (k, n, v, final.get((k, n), ("", "missing"))[1])
             for (k, n), v in sorted(pinned.items()) if final.get((k, n), ("", ""))[1] != "0x%08x" % v]
    if moved:
        sys.exit("aapt moved pinned resource numbers:\n" + "\n".join(moved))

    shutil.rmtree(os.path.join(TARGET, "generated-sources", "r"), ignore_errors=True)
    written = set(r_files)
    for library in libraries:
        package = write_library_r(library, final, written)
        if package:
            written.add(package)

    config = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w", encoding="utf-8") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
                % (MANIFEST, os.path.join(TARGET, "app.ap_"), APP_PACKAGE))


if __name__ == "__main__":
    main()
