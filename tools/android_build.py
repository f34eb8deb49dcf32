#!/usr/bin/env python3
"""Android part of the Maven build (run in generate-sources).

Maven puts no AAR on a class path and has no resource compiler, so this script:
1. unpacks each AAR's classes.jar (and libs/*.jar) into target/classes (test-only AARs into target/test-classes);
2. links the app's res/ with the libraries' res/ using Debian's aapt against framework-res.apk (API 29),
   after rewriting the few library resource forms that aapt v1 does not read;
3. writes the app's R.java, one R.java per library package (the library's names, the linked ids), and
   Robolectric's test_config.properties.
Usage: android_build.py <project dir> <build dir>
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
PACKAGE = "com.robinvanrodeman.goat"

project, build = sys.argv[1], sys.argv[2]
manifest = os.path.join(project, "src/main/AndroidManifest.xml")
app_res = os.path.join(project, "src/main/res")
work = os.path.join(build, "android")
gen = os.path.join(build, "generated-sources/r")


def unpack(aar_dir, classes_dir, skip=()):
    libs = []
    for name in sorted(os.listdir(aar_dir)):
        if not name.endswith(".aar") or name in skip:
            continue
        out = os.path.join(work, "aar", name[:-4])
        if not os.path.isdir(out):
            with zipfile.ZipFile(os.path.join(aar_dir, name)) as z:
                z.extractall(out)
        jars = [os.path.join(out, "classes.jar")]
        libdir = os.path.join(out, "libs")
        if os.path.isdir(libdir):
            jars += [os.path.join(libdir, j) for j in os.listdir(libdir) if j.endswith(".jar")]
        for jar in jars:
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    for entry in z.namelist():
                        if not entry.startswith("META-INF/") or entry.startswith("META-INF/services/") or entry.endswith(".kotlin_module"):
                            z.extract(entry, classes_dir)
        libs.append(out)
    return libs


def rewrite_res(lib):
    """Copies a library's res/ into a form aapt v1 links; returns the copy, or None without res."""
    src = os.path.join(lib, "res")
    if not os.path.isdir(src) or not os.listdir(src):
        return None
    dst = os.path.join(work, "res", os.path.basename(lib))
    if os.path.isdir(dst):
        shutil.rmtree(dst)
    macros = {}
    for folder in os.listdir(src):
        for f in os.listdir(os.path.join(src, folder)):
            if f.endswith(".xml") and folder.startswith("values"):
                text = open(os.path.join(src, folder, f), encoding="utf-8").read()
                macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text))
    ids = set()
    for folder in sorted(os.listdir(src)):
        version = re.search(r"-v(\d+)", folder)
        if version and int(version.group(1)) > 29:
            continue
        os.makedirs(os.path.join(dst, folder))
        for f in os.listdir(os.path.join(src, folder)):
            path = os.path.join(src, folder, f)
            if not f.endswith(".xml"):
                shutil.copy(path, os.path.join(dst, folder, f))
                continue
            text = open(path, encoding="utf-8").read()
            text = re.sub(r'<macro name="[^"]+">[^<]*</macro>', "", text)
            text = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros[m.group(1)], text)
            text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            text = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
            text = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r"<attr \1", text)
            text = re.sub(r'<dimen name="([^"]+)">(-?[0-9.]+)%</dimen>',
                          r'<item name="\1" type="dimen" format="float">0.\2</item>', text)
            text = text.replace('<attr name="android:lStar"/>', "").replace('<attr name="lStar"/>', "")
            if folder.startswith("layout"):
                ids.update(re.findall(r'"@\+id/([A-Za-z0-9_]+)"', text))
            open(os.path.join(dst, folder, f), "w", encoding="utf-8").write(text)
    if ids:
        os.makedirs(os.path.join(dst, "values"), exist_ok=True)
        with open(os.path.join(dst, "values", "zz_forward_ids.xml"), "w") as out:
            out.write("<resources>\n%s</resources>\n" % "".join('<item type="id" name="%s"/>\n' % i for i in sorted(ids)))
    return dst


def read_rtxt(path):
    """R.txt lines: '<int|int[]> <type> <name> <value>'."""
    entries = []
    for line in open(path, encoding="utf-8"):
        parts = line.split(" ", 3)
        if len(parts) == 4:
            entries.append((parts[0], parts[1], parts[2], parts[3].strip()))
    return entries


def write_library_r(lib, linked):
    rtxt = os.path.join(lib, "R.txt")
    package = re.search(r'package="([^"]+)"', open(os.path.join(lib, "AndroidManifest.xml"), encoding="utf-8").read())
    if not os.path.exists(rtxt) or not package or package.group(1) == PACKAGE:
        return
    package = package.group(1)
    classes = {}
    for kind, rtype, name, value in read_rtxt(rtxt):
        final = linked.get((rtype, name))
        if rtype == "styleable" and kind == "int" and final is None and "_android_" in name:
            final = linked.get((rtype, name.replace("_android_", "_")))
        if final is None:
            final = value if kind == "int" else "{ }"
        field = "public static final int%s %s = %s;" % ("[]" if kind == "int[]" else "", name,
                                                        "new int[] " + final if kind == "int[]" else final)
        classes.setdefault(rtype, []).append(field)
    folder = os.path.join(gen, *package.split("."))
    os.makedirs(folder, exist_ok=True)
    body = "".join("  public static final class %s {\n%s  }\n" % (t, "".join("    %s\n" % f for f in fs))
                   for t, fs in sorted(classes.items()))
    with open(os.path.join(folder, "R.java"), "w") as out:
        out.write("package %s;\n\npublic final class R {\n%s}\n" % (package, body))


def main():
    classes_dir = os.path.join(build, "classes")
    test_classes = os.path.join(build, "test-classes")
    os.makedirs(work, exist_ok=True)
    main_aars = os.path.join(build, "aars/main")
    libs = unpack(main_aars, classes_dir)
    test_aars = os.path.join(build, "aars/test")
    if os.path.isdir(test_aars):
        unpack(test_aars, test_classes, skip=set(os.listdir(main_aars)))

    lib_res = [r for r in (rewrite_res(lib) for lib in libs) if r]
    if os.path.isdir(gen):
        shutil.rmtree(gen)
    os.makedirs(gen)
    apk = os.path.join(work, "resources.ap_")
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest, "-S", app_res]
    for r in lib_res:
        command += ["-S", r]
    command += ["-I", FRAMEWORK, "-J", gen, "--output-text-symbols", work, "-F", apk]
    result = subprocess.run(command, capture_output=True, text=True)
    errors = [l for l in result.stderr.splitlines() if "Invalid ID 0x00000000" not in l]
    if result.returncode != 0:
        sys.exit("aapt failed:\n" + "\n".join(errors))

    linked = {(rtype, name): value for _, rtype, name, value in read_rtxt(os.path.join(work, "R.txt"))}
    for lib in libs:
        write_library_r(lib, linked)

    config = os.path.join(test_classes, "com/android/tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as out:
        out.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
                  % (os.path.abspath(manifest), os.path.abspath(apk), PACKAGE))


main()
