#!/usr/bin/env python3
"""Android part of the Maven build, run by exec-maven-plugin at generate-sources.

Maven copies every AAR of the dependency closure into target/aars (copy-dependencies). This
script unpacks them, puts their classes (classes.jar and libs/*.jar) into target/classes (the
androidx.test ones, which Robolectric brings, into target/test-classes), links the app's
resources with all the libraries' resources through Debian's aapt into target/resources.ap_
(the resource package Robolectric loads) and compiles the R classes of the app and of every
library into target/classes.
"""
import glob, os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, "target")
AARS = os.path.join(TARGET, "aars")
OUT = os.path.join(TARGET, "aar")
GEN = os.path.join(TARGET, "generated-sources", "r")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
ANDROID_NS = "{http://schemas.android.com/apk/res/android}"


def unzip_jar(jar, dest):
    with zipfile.ZipFile(jar) as z:
        for name in z.namelist():
            if name.endswith(".class") and not name.startswith("META-INF/"):
                z.extract(name, dest)


def sources():
    """Every file whose change asks for a new run."""
    files = glob.glob(os.path.join(AARS, "*.aar")) + [os.path.join(ROOT, "src/main/AndroidManifest.xml"), __file__]
    for folder in ("src/main/res", "src/main/assets"):
        for base, _, names in os.walk(os.path.join(ROOT, folder)):
            files += [os.path.join(base, n) for n in names]
    return files


def attrs_with_format(values_files):
    names = set()
    for path in values_files:
        for attr in ET.parse(path).getroot().iter("attr"):
            if attr.get("format") or len(attr):
                names.add(attr.get("name"))
    return names


def main():
    stamp = os.path.join(TARGET, "android.stamp")
    if os.path.exists(stamp) and os.path.exists(os.path.join(TARGET, "classes", "com/syvovel/dailysalesrecord/R.class")):
        if all(os.path.getmtime(f) <= os.path.getmtime(stamp) for f in sources()):
            print("android.py: resources up to date")
            return
    shutil.rmtree(OUT, ignore_errors=True)
    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(GEN)
    androidx_res, support_res, packages = [], [], []
    for aar in sorted(glob.glob(os.path.join(AARS, "*.aar"))):
        name = os.path.basename(aar)[:-4]
        dest = os.path.join(OUT, name)
        with zipfile.ZipFile(aar) as z:
            z.extractall(dest)
        classes = os.path.join(TARGET, "test-classes" if name.startswith("androidx.test") else "classes")
        for jar in [os.path.join(dest, "classes.jar")] + glob.glob(os.path.join(dest, "libs", "*.jar")):
            if os.path.exists(jar):
                unzip_jar(jar, classes)
        res = os.path.join(dest, "res")
        if os.path.isdir(res) and os.listdir(res) and not name.startswith("androidx.test"):
            (support_res if name.startswith("com.android.support") else androidx_res).append(res)
            # aapt v1 reads <id name="x"/> only as <item type="id" name="x"/>
            for values in glob.glob(os.path.join(res, "values*", "*.xml")):
                text = open(values, encoding="utf-8").read()
                fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                if fixed != text:
                    open(values, "w", encoding="utf-8").write(fixed)
        r_txt = os.path.join(dest, "R.txt")
        if os.path.exists(r_txt) and os.path.getsize(r_txt) > 0:
            packages.append(ET.parse(os.path.join(dest, "AndroidManifest.xml")).getroot().get("package"))

    # The old support library (material-dialogs needs it) defines attributes that androidx defines
    # too: its definitions are reduced to names, so androidx's formats stand.
    defined = attrs_with_format([f for r in androidx_res for f in glob.glob(os.path.join(r, "values*", "*.xml"))])
    for res in support_res:
        for path in glob.glob(os.path.join(res, "values*", "*.xml")):
            tree = ET.parse(path)
            root = tree.getroot()
            changed = False
            for attr in [a for a in root.findall("attr") if a.get("name") in defined]:
                root.remove(attr)
                changed = True
            for attr in root.iter("attr"):
                if attr.get("name") in defined and (attr.get("format") or len(attr)):
                    attr.attrib.pop("format", None)
                    for child in list(attr):
                        attr.remove(child)
                    changed = True
            if changed:
                tree.write(path, encoding="utf-8", xml_declaration=True)

    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
               "-M", os.path.join(ROOT, "src/main/AndroidManifest.xml"), "-S", os.path.join(ROOT, "src/main/res")]
    for res in androidx_res + support_res:
        command += ["-S", res]
    command += ["-A", os.path.join(ROOT, "src/main/assets"), "-I", FRAMEWORK,
                "-F", os.path.join(TARGET, "resources.ap_"), "-J", GEN,
                "--extra-packages", ":".join(sorted(set(packages)))]
    subprocess.run(command, check=True)
    r_files = glob.glob(os.path.join(GEN, "**", "R.java"), recursive=True)
    subprocess.run(["javac", "-nowarn", "-encoding", "UTF-8", "-d", os.path.join(TARGET, "classes")] + r_files, check=True)
    open(stamp, "w").close()
    print("android.py: %d libraries, R classes of %d packages" % (len(androidx_res) + len(support_res), len(r_files)))


if __name__ == "__main__":
    sys.exit(main())
