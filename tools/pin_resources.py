#!/usr/bin/env python3
"""Pins the created resources at their R.java ids (res/values/public.xml, ids.xml) and makes a
plain one-colour PNG placeholder for each drawable that the code or the resources use and that
has no file yet. Run from the project's root after adding resources: python3 tools/pin_resources.py"""
import glob, hashlib, os, re, struct, zlib

RES = 'src/main/res'
EXTRA_RES = glob.glob('target/deps/pulltorefresh/res')
r_java = open('src/main/java/com/prilavex/AST_Taojing/R.java', encoding='utf-8').read()
ids = {}
for block in re.finditer(r'static final class (\w+) \{(.*?)\n    \}', r_java, re.S):
    if block.group(1) != 'styleable':
        ids[block.group(1)] = dict(re.findall(r'int (\w+) = (\d+);', block.group(2)))


def png(path, name):
    h = hashlib.md5(name.encode()).digest()
    rgb = bytes(96 + b % 160 for b in h[:3])
    row = b'\0' + rgb * 24
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    data = (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', 24, 24, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * 24)) + chunk(b'IEND', b''))
    open(path, 'wb').write(data)


defined = {t: set() for t in ids}
used_ids, used_drawables = set(), set()
for res in [RES] + EXTRA_RES:
    for path in glob.glob(res + '/*/*'):
        folder, fname = path.split('/')[-2:]
        kind = folder.split('-')[0]
        if kind == 'values':
            if fname in ('public.xml', 'ids.xml'):
                continue
            text = open(path, encoding='utf-8').read()
            for tag, name in re.findall(r'<(string|color|dimen|style|string-array|integer-array|array|attr|item type="id")\s[^>]*?name="([\w.]+)"', text):
                t = {'string-array': 'array', 'integer-array': 'array', 'item type="id"': 'id'}.get(tag, tag)
                defined.setdefault(t, set()).add(name.replace('.', '_'))
        else:
            defined.setdefault(kind, set()).add(fname.split('.')[0])
            if fname.endswith('.xml'):
                text = open(path, encoding='utf-8').read()
                used_ids.update(re.findall(r'@\+id/(\w+)', text))
                used_drawables.update(re.findall(r'@drawable/(\w+)', text))
used_drawables.update(re.findall(r'@drawable/(\w+)', open('src/main/AndroidManifest.xml').read()))
for path in glob.glob('src/main/java/**/*.java', recursive=True):
    if not path.endswith('/R.java'):
        used_drawables.update(re.findall(r'R\.drawable\.(\w+)', open(path, encoding='utf-8').read()))
os.makedirs(RES + '/drawable', exist_ok=True)
for name in sorted(used_drawables - defined['drawable']):
    if name not in ids['drawable']:
        raise SystemExit('drawable not in R.java: ' + name)
    png('%s/drawable/%s.png' % (RES, name), name)
    defined['drawable'].add(name)
defined['id'] |= used_ids
lines, missing = [], []
# aapt 1 always makes attr the first type (0x7f01), where R.java has anim: attrs and anims are left
# to aapt, and tools/attr_ids.py gives the compiled layouts R.java's attr ids.
for t in sorted(set(defined) - {'attr', 'anim'}):
    for name in sorted(defined[t]):
        if name in ids.get(t, {}):
            lines.append('    <public type="%s" name="%s" id="0x%08x"/>' % (t, name, int(ids[t][name])))
        elif t != 'id':
            missing.append(t + '/' + name)
if missing:
    print('not in R.java (left unpinned):', ' '.join(missing))
bad = sorted(i for i in used_ids if i not in ids['id'])
if bad:
    raise SystemExit('ids not in R.java: ' + ' '.join(bad))
head = '<?xml version="1.0" encoding="utf-8"?>\n<!-- Written by tools/pin_resources.py. -->\n<resources>\n'
open(RES + '/values/public.xml', 'w').write(head + '\n'.join(lines) + '\n</resources>\n')
open(RES + '/values/ids.xml', 'w').write(head + ''.join('    <item type="id" name="%s"/>\n' % i for i in sorted(used_ids)) + '</resources>\n')
print('pinned %d resources, %d placeholders' % (len(lines), len(used_drawables)))
