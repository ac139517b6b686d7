"""Writes values/public.xml pinning each resource defined under res/ to its id in R.java,
and declares every such id as <item type="id"/> so that aapt accepts the public entry."""
import os, re, sys
from xml.sax.saxutils import quoteattr

r_java, res_dir, out_dir = sys.argv[1:4]
ids, kind = {}, None
for line in open(r_java, encoding="utf-8"):
    m = re.match(r"\s*public static final class (\w+)", line)
    if m:
        kind = m.group(1)
        continue
    m = re.match(r"\s*public static final int (\w+) = (\d+);", line)
    if m and kind != "styleable":
        ids.setdefault(kind, {})[m.group(1)] = int(m.group(2))

VALUE_TAGS = {"string": "string", "string-array": "array", "integer-array": "array", "array": "array",
              "color": "color", "dimen": "dimen", "style": "style", "bool": "bool", "plurals": "plurals",
              "attr": "attr", "integer": "integer"}
found = set()
for folder in sorted(os.listdir(res_dir)):
    kind = folder.split("-")[0]
    for name in sorted(os.listdir(os.path.join(res_dir, folder))):
        path = os.path.join(res_dir, folder, name)
        text = open(path, encoding="utf-8", errors="ignore").read() if name.endswith(".xml") else ""
        if kind == "values":
            for tag, res_name in re.findall(r"<([\w-]+)\s[^>]*?\bname=\"([\w.]+)\"", text):
                if tag == "item":
                    continue
                if tag in VALUE_TAGS:
                    found.add((VALUE_TAGS[tag], res_name))
            for res_type, res_name in re.findall(r"<item\s+type=\"(\w+)\"\s+name=\"([\w.]+)\"", text):
                found.add((res_type, res_name))
            for res_name, res_type in re.findall(r"<item\s+name=\"([\w.]+)\"\s+type=\"(\w+)\"", text):
                found.add((res_type, res_name))
        else:
            found.add((kind, name.split(".")[0]))
        found.update(("id", i) for i in re.findall(r"@\+id/(\w+)", text))

missing = sorted("%s/%s" % f for f in found if f[1].replace(".", "_") not in ids.get(f[0], {}))
if missing:
    sys.exit("resources that R.java lacks: " + ", ".join(missing))
os.makedirs(os.path.join(out_dir, "values"), exist_ok=True)
with open(os.path.join(out_dir, "values", "public.xml"), "w", encoding="utf-8") as out:
    out.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n")
    for res_type, res_name in sorted(found):
        if res_type == "id":
            out.write("  <item type=\"id\" name=%s/>\n" % quoteattr(res_name))
    for res_type, res_name in sorted(found):
        out.write("  <public type=\"%s\" name=%s id=\"0x%08x\"/>\n"
                  % (res_type, quoteattr(res_name), ids[res_type][res_name.replace(".", "_")]))
    out.write("</resources>\n")
