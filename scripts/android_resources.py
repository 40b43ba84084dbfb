#!/usr/bin/env python3
"""Build step run by Maven in generate-sources (there is no Android SDK or Gradle here).

Unpacks the AARs that dependency:copy-dependencies put in target/aar onto the class path
(target/classes), rewrites the aapt2-only syntax of their resources for Debian's aapt (v1),
links the app's and the libraries' resources into R classes and a resource APK, and writes the
test_config.properties through which Robolectric finds the manifest and that APK.
"""
import glob, io, os, re, shutil, subprocess, sys, zipfile

root = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else ".")
target = os.path.join(root, "target")
classes = os.path.join(target, "classes")
unpacked = os.path.join(target, "aar-unpacked")
shutil.rmtree(unpacked, ignore_errors=True)


def unpack_jar(data):
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for name in jar.namelist():
            if name.endswith(".class") and not name.endswith("module-info.class"):
                jar.extract(name, classes)


def rewrite(path, fn):
    with open(path, encoding="utf-8") as f:
        text = f.read()
    new = fn(text)
    if new != text:
        with open(path, "w", encoding="utf-8") as f:
            f.write(new)


def fix_resources(res):
    """Rewrites what only aapt2 reads into what aapt (v1) reads."""
    macro = re.compile(r'\s*<macro name="([^"]+)">([^<]*)</macro>')
    macros, fractions = {}, set()
    for path in glob.glob(os.path.join(res, "values*", "*.xml")):
        with open(path, encoding="utf-8") as f:
            text = f.read()
        macros.update(macro.findall(text))
        fractions.update(re.findall(r'<dimen name="([^"]+)">[\d.]+%</dimen>', text))
        rewrite(path, lambda t: macro.sub("", t))
    for path in glob.glob(os.path.join(res, "*", "*.xml")):
        def fix(text):
            text = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], text)
            text = re.sub(r"<id name=", '<item type="id" name=', text)
            text = re.sub(r'<attr format="[^"]*" name="android:', '<attr name="android:', text)
            text = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>', r'<item name="\1" type="fraction">\2</item>', text)
            for name in fractions:
                text = text.replace("@dimen/" + name + "<", "@fraction/" + name + "<")
            if os.path.basename(os.path.dirname(path)).startswith("layout"):
                text = text.replace('"@id/', '"@+id/')
            return text
        rewrite(path, fix)


library_res, packages = [], []
for aar in sorted(glob.glob(os.path.join(target, "aar", "*.aar"))):
    dest = os.path.join(unpacked, os.path.basename(aar)[:-4])
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                unpack_jar(z.read(name))
            elif name.startswith("res/") or name in ("AndroidManifest.xml", "R.txt"):
                z.extract(name, dest)
    res = os.path.join(dest, "res")
    if os.path.isdir(res) and os.listdir(res):
        fix_resources(res)
        library_res.append(res)
    r_txt = os.path.join(dest, "R.txt")
    if os.path.exists(r_txt) and os.path.getsize(r_txt) > 0:
        with open(os.path.join(dest, "AndroidManifest.xml"), encoding="utf-8") as f:
            packages.append(re.search(r'package="([^"]+)"', f.read()).group(1))

manifest = os.path.join(root, "src", "main", "AndroidManifest.xml")
generated = os.path.join(target, "generated-sources", "r")
apk = os.path.join(target, "resources.ap_")
os.makedirs(generated, exist_ok=True)
command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest,
           "-S", os.path.join(root, "src", "main", "res")]
for res in library_res:
    command += ["-S", res]
command += ["-I", os.path.join(target, "android-all-14.jar"), "-J", generated,
            "--extra-packages", ":".join(sorted(set(packages))), "-F", apk]
subprocess.run(command, check=True)

config = os.path.join(target, "test-classes", "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w", encoding="utf-8") as f:
    f.write(f"android_merged_manifest={manifest}\nandroid_resource_apk={apk}\n")
