#!/usr/bin/env python3
"""Resource step of the Maven build (run by pom.xml in generate-sources): aapt_build.py BASEDIR BUILDDIR

Unpacks the AARs that maven-dependency-plugin copied to BUILDDIR/aars (classes.jar and libs/*.jar into
BUILDDIR/classes, res/ rewritten for Debian's aapt v1), writes values/public.xml pinning every app
resource that exists to the id R.java gives it, and runs aapt once: BUILDDIR/resources.ap_ plus the
library R classes in BUILDDIR/generated-sources/r (the app's R is src/main/java/.../R.java).
"""
import glob, os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

base, out = sys.argv[1], sys.argv[2]
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MIN_SDK, TARGET_SDK = "24", "34"
classes, gen = os.path.join(out, "classes"), os.path.join(out, "generated-sources", "r")


def aapt(*args):
    run = subprocess.run(["aapt", *args], stderr=subprocess.PIPE, text=True)
    sys.stderr.write("".join(l for l in run.stderr.splitlines(True) if "ResourceType W" not in l))  # lStar noise
    if run.returncode:
        sys.exit("aapt failed")


def rewrite(res):
    """The edits aapt v1 needs in library resources (see ../shared/BUILD-NOTES.md)."""
    for d in os.listdir(res):
        if re.search(r"-v3\d$", d):  # API-31+ dynamic colours
            shutil.rmtree(os.path.join(res, d))
    for f in glob.glob(os.path.join(res, "*", "*.xml")):
        with open(f, encoding="utf-8") as fh:
            text = original = fh.read()
        if os.path.basename(os.path.dirname(f)).startswith("values"):
            text = re.sub(r"<id name=", '<item type="id" name=', text)
            text = re.sub(r'<attr ([^>]*name="android:[^>]*)>', lambda m: "<attr %s>" % re.sub(r'\s*format="[^"]*"', "", m.group(1)), text)
            text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" name="\1">\2</item>', text)
        else:
            text = text.replace('"@id/', '"@+id/')
        if text != original:
            with open(f, "w", encoding="utf-8") as fh:
                fh.write(text)


# 1. AARs: classes onto the class path, res for aapt
os.makedirs(classes, exist_ok=True)
libs = []  # (package, res dir)
for aar in sorted(glob.glob(os.path.join(out, "aars", "**", "*.aar"), recursive=True)):
    name = os.path.basename(aar)[:-4]
    dest = os.path.join(out, "aar", name)
    if not os.path.isdir(dest):
        with zipfile.ZipFile(aar) as z:
            z.extractall(dest)
        for jar in [os.path.join(dest, "classes.jar")] + glob.glob(os.path.join(dest, "libs", "*.jar")):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(classes, [n for n in z.namelist() if not n.startswith("META-INF/") and n != "module-info.class"])
        if os.path.isdir(os.path.join(dest, "res")):
            rewrite(os.path.join(dest, "res"))
    rtxt, res = os.path.join(dest, "R.txt"), os.path.join(dest, "res")
    if os.path.isdir(res) and os.path.exists(rtxt) and os.path.getsize(rtxt) > 0:
        package = re.search(r'package="([^"]+)"', open(os.path.join(dest, "AndroidManifest.xml"), encoding="utf-8").read()).group(1)
        libs.append((package, res))
libs.sort(key=lambda lib: lib[0] != "com.google.android.material")  # material's res first: it overrides appcompat's

# 2. android:lStar (API 31) is missing from the API-29 framework-res.apk: a tiny extra "android" package
lstar = os.path.join(out, "lstar")
os.makedirs(os.path.join(lstar, "res", "values"), exist_ok=True)
with open(os.path.join(lstar, "AndroidManifest.xml"), "w") as fh:
    fh.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
with open(os.path.join(lstar, "res", "values", "attrs.xml"), "w") as fh:
    fh.write('<resources>\n  <attr name="lStar" format="float"/>\n'
             '  <public type="attr" name="lStar" id="0x01010647"/>\n</resources>\n')
aapt("package", "-f", "-x", "-M", os.path.join(lstar, "AndroidManifest.xml"), "-S", os.path.join(lstar, "res"),
     "-I", FRAMEWORK, "-F", os.path.join(out, "lstar.apk"))

# 3. app res with values/public.xml: each resource of R.java that exists keeps R.java's id
app_res = os.path.join(out, "res-app")
shutil.rmtree(app_res, ignore_errors=True)
shutil.copytree(os.path.join(base, "src", "main", "res"), app_res)
defined = {}  # (type, R name) -> resource name
for d in os.listdir(app_res):
    kind = d.split("-")[0]
    for f in os.listdir(os.path.join(app_res, d)):
        if kind != "values":
            defined[(kind, f.split(".")[0])] = f.split(".")[0]
            continue
        for el in ET.parse(os.path.join(app_res, d, f)).getroot():
            kind2 = el.get("type") if el.tag == "item" else el.tag
            if el.get("name") and kind2:
                defined[(kind2, el.get("name").replace(".", "_"))] = el.get("name")
r_java = open(os.path.join(base, "src", "main", "java", "com", "zenmerix", "theater", "R.java"), encoding="utf-8").read()
pins, missing = [], []
for kind, body in re.findall(r"class (\w+) \{(.*?)\n    \}", r_java, re.S):
    for name, rid in re.findall(r"int (\w+) = (\d+);", body):
        if (kind, name) in defined:
            pins.append('  <public type="%s" name="%s" id="%s"/>' % (kind, defined[(kind, name)], rid))
        else:
            missing.append("%s/%s" % (kind, name))
if missing:
    print("aapt_build: not defined yet, left unpinned: " + " ".join(missing))
with open(os.path.join(app_res, "values", "public.xml"), "w", encoding="utf-8") as fh:
    fh.write("<resources>\n%s\n</resources>\n" % "\n".join(pins))

# 4. one aapt run over the app and every library
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
os.makedirs(os.path.join(out, "assets"), exist_ok=True)
args = ["package", "-f", "-m", "--auto-add-overlay", "--min-sdk-version", MIN_SDK, "--target-sdk-version", TARGET_SDK,
        "--extra-packages", ":".join(p for p, _ in libs), "-M", os.path.join(base, "src", "main", "AndroidManifest.xml"),
        "-S", app_res]
for _, res in libs:
    args += ["-S", res]
aapt(*args, "-I", FRAMEWORK, "-I", os.path.join(out, "lstar.apk"), "-J", gen, "-F", os.path.join(out, "resources.ap_"))
os.remove(os.path.join(gen, "com", "zenmerix", "theater", "R.java"))  # the committed R.java is the app's R
