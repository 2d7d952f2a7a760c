#!/usr/bin/env python3
"""Copies each AAR's res/ so that Debian's aapt (1.x, API 29 framework) can link it.

aapt 1 knows neither the <id>/<macro> tags nor android attributes newer than API 29, and
refuses an attribute named twice in one declare-styleable: those are rewritten or left out,
as are the folders for API 30 and later.
Usage: fix_res.py SRC_DIR DST_DIR FRAMEWORK_APK
"""
import os, re, shutil, subprocess, sys

src, dst, framework = sys.argv[1:4]
dump = subprocess.run(['aapt', 'dump', 'resources', framework], capture_output=True, text=True).stdout
known = set(re.findall(r' android:attr/(\w+):', dump))


macros = {}
for root, _, files in os.walk(src):
    for f in files:
        if f.endswith('.xml') and os.path.basename(root).startswith('values'):
            with open(os.path.join(root, f), encoding='utf-8') as fh:
                macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', fh.read()))


def unmacro(text):
    return re.sub(r'@macro/([\w.]+)', lambda m: macros.get(m.group(1), '@null'), text)


def known_attr(name):
    return not name.startswith('android:') or name[len('android:'):] in known


def fix_values(text):
    text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text)
    text = unmacro(text)
    text = re.sub(r'<attr format="[^"]*" name="(android:\w+)"', r'<attr name="\1"', text)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item name="\1" type="dimen">\2</item>', text)
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)">[^<]*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'\s*<item name="(android:\w+)"[^>]*>[^<]*</item>',
                  lambda m: m.group(0) if known_attr(m.group(1)) else '', text)

    def styleable(m):
        seen, out = set(), []
        for part in re.split(r'(<attr name="[^"]+"(?:\s*/>|[^/]*?</attr>|\s*format="[^"]*"\s*/>))', m.group(0)):
            a = re.match(r'<attr name="([^"]+)"', part)
            if a:
                if a.group(1) in seen or not known_attr(a.group(1)):
                    continue
                seen.add(a.group(1))
            out.append(part)
        return ''.join(out)
    return re.sub(r'<declare-styleable.*?</declare-styleable>', styleable, text, flags=re.S)


def fix_xml(text):
    text = unmacro(text).replace('"@id/', '"@+id/')
    return re.sub(r'\s(android:\w+)="[^"]*"', lambda m: m.group(0) if known_attr(m.group(1)) else '', text)


if os.path.exists(dst):
    shutil.rmtree(dst)
for lib in sorted(os.listdir(src)):
    for root, _, files in os.walk(os.path.join(src, lib)):
        v = re.search(r'-v(\d+)$', root)
        if v and int(v.group(1)) > 29:
            continue
        out = os.path.join(dst, lib, os.path.relpath(root, os.path.join(src, lib)))
        os.makedirs(out, exist_ok=True)
        for f in files:
            p = os.path.join(root, f)
            if f.endswith('.xml') and '/res/' in p:
                with open(p, encoding='utf-8') as fh:
                    t = fh.read()
                t = fix_values(t) if os.path.basename(root).startswith('values') else fix_xml(t)
                with open(os.path.join(out, f), 'w', encoding='utf-8') as fh:
                    fh.write(t)
            else:
                shutil.copy(p, out)
