#!/usr/bin/env python3
"""Build step that Maven runs at generate-sources (see pom.xml).

1. Copies src/main/java, without the files on the pom's pending list, into target/build-src,
   which the Kotlin and the Java compiler read.
2. Unpacks the AARs that maven-dependency-plugin copied to target/aar: their classes into
   target/classes, their resources for aapt.
3. Writes a public.xml from R.java, so that aapt gives each resource that src/main/res defines
   the id that R.java holds, and declares every id of R.java.
4. Runs Debian's aapt: the libraries' R classes into target/generated-sources/r, the resource
   table and the assets into target/resources.ap_ (read by Robolectric, see src/test/resources).

Usage: prepare.py "<pending files, whitespace-separated>"
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile
import xml.etree.ElementTree as ET

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, "target")
JAVA = os.path.join(ROOT, "src", "main", "java")
RES = os.path.join(ROOT, "src", "main", "res")
ASSETS = os.path.join(ROOT, "src", "main", "assets")
MANIFEST = os.path.join(ROOT, "src", "main", "AndroidManifest.xml")
R_JAVA = os.path.join(JAVA, "com", "elbedor", "android", "lib", "R.java")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
ANDROID_NS = "{http://schemas.android.com/apk/res/android}"


def copy_sources(pending):
    out = os.path.join(TARGET, "build-src")
    shutil.rmtree(out, ignore_errors=True)
    missing = [p for p in pending if not os.path.isfile(os.path.join(JAVA, p))]
    if missing:
        sys.exit("pending files that do not exist: " + " ".join(missing))
    skip = set(pending)
    for folder, _, files in os.walk(JAVA):
        for name in files:
            src = os.path.join(folder, name)
            rel = os.path.relpath(src, JAVA)
            if rel in skip or not name.endswith((".java", ".kt")):
                continue
            dst = os.path.join(out, rel)
            os.makedirs(os.path.dirname(dst), exist_ok=True)
            shutil.copy2(src, dst)


def unpack_aars():
    aars = os.path.join(TARGET, "aar")
    unpacked = os.path.join(TARGET, "aar-unpacked")
    classes = os.path.join(TARGET, "classes")
    os.makedirs(classes, exist_ok=True)
    packages, res_dirs = [], []
    for name in sorted(os.listdir(aars)) if os.path.isdir(aars) else []:
        if not name.endswith(".aar"):
            continue
        folder = os.path.join(unpacked, name[:-4])
        if not os.path.isdir(folder):
            with zipfile.ZipFile(os.path.join(aars, name)) as z:
                z.extractall(folder)
        jars = [os.path.join(folder, "classes.jar")]
        libs = os.path.join(folder, "libs")
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith(".jar")]
        for jar in jars:
            if os.path.isfile(jar):
                with zipfile.ZipFile(jar) as z:
                    for entry in z.namelist():
                        if entry.endswith(".class"):
                            z.extract(entry, classes)
        package = ET.parse(os.path.join(folder, "AndroidManifest.xml")).getroot().get("package")
        res = os.path.join(folder, "res")
        if os.path.isdir(res) and os.listdir(res):
            res_dirs.append(res)
            packages.append(package)
    return packages, res_dirs


def r_java_ids():
    ids, kind = {}, None
    with open(R_JAVA, encoding="utf-8") as f:
        for line in f:
            m = re.search(r"public static final class (\w+)", line)
            if m:
                kind = m.group(1)
                continue
            m = re.search(r"public static int (\w+)=(-?\d+);", line)
            if m and kind != "styleable":
                ids[(kind, m.group(1))] = int(m.group(2))
    return ids


VALUE_TYPES = {"string": "string", "color": "color", "dimen": "dimen", "bool": "bool",
               "integer": "integer", "plurals": "plurals", "style": "style", "attr": "attr",
               "array": "array", "string-array": "array", "integer-array": "array"}


def defined_resources():
    found = set()
    if not os.path.isdir(RES):
        return found
    for folder in sorted(os.listdir(RES)):
        kind = folder.split("-")[0]
        path = os.path.join(RES, folder)
        for name in sorted(os.listdir(path)):
            file = os.path.join(path, name)
            if kind == "values":
                for el in ET.parse(file).getroot():
                    tag = el.tag
                    if tag == "item" and el.get("type"):
                        found.add((el.get("type"), el.get("name")))
                    elif tag in VALUE_TYPES:
                        found.add((VALUE_TYPES[tag], el.get("name")))
                    elif tag == "declare-styleable":
                        for attr in el.findall("attr"):
                            if attr.get("format") or len(attr):
                                found.add(("attr", attr.get("name")))
                continue
            found.add((kind, name.split(".")[0]))
            if name.endswith(".xml"):
                with open(file, encoding="utf-8") as f:
                    for new_id in re.findall(r'"@\+id/(\w+)"', f.read()):
                        found.add(("id", new_id))
    return found


def write_public_xml():
    ids = r_java_ids()
    out = os.path.join(TARGET, "generated-res", "values")
    os.makedirs(out, exist_ok=True)
    lines = ['<?xml version="1.0" encoding="utf-8"?>', "<resources>"]
    # Every id of R.java is declared, so that aapt gives it no library resource; aapt only
    # counts the ids that layouts declare with @+id as defined once it has read them.
    defined = defined_resources() | set(k for k in ids if k[0] == "id")
    for kind, name in sorted(defined):
        if kind == "id":
            lines.append('  <item type="id" name="%s"/>' % name)
    for kind, name in sorted(defined):
        value = ids.get((kind, name.replace(".", "_")))
        if value is not None:
            lines.append('  <public type="%s" name="%s" id="0x%08x"/>' % (kind, name, value))
    lines.append("</resources>")
    with open(os.path.join(out, "public.xml"), "w", encoding="utf-8") as f:
        f.write("\n".join(lines) + "\n")
    return os.path.dirname(out)


def run_aapt(packages, res_dirs, public_dir):
    r_out = os.path.join(TARGET, "generated-sources", "r")
    shutil.rmtree(r_out, ignore_errors=True)
    os.makedirs(r_out)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", MANIFEST]
    for res in [RES, public_dir] + res_dirs:
        if os.path.isdir(res):
            cmd += ["-S", res]
    if os.path.isdir(ASSETS):
        cmd += ["-A", ASSETS]
    cmd += ["-I", FRAMEWORK, "-J", r_out, "-F", os.path.join(TARGET, "resources.ap_")]
    if packages:
        cmd += ["--extra-packages", ":".join(packages)]
    subprocess.run(cmd, check=True)
    # The app's own R is src/main/java/com/elbedor/android/lib/R.java; aapt's copy for the
    # manifest package is not needed.
    shutil.rmtree(os.path.join(r_out, "com", "elbedor"), ignore_errors=True)


def main():
    pending = sys.argv[1].split() if len(sys.argv) > 1 else []
    copy_sources(pending)
    packages, res_dirs = unpack_aars()
    run_aapt(packages, res_dirs, write_public_xml())


if __name__ == "__main__":
    main()
