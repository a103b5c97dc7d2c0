#!/usr/bin/env python3
"""Build step after aapt: aapt 1 always numbers attrs as the first type (0x7f01....), while the
app's R.java has them at 0x7f03.... This gives the compiled XML files of the resources apk the
R.java ids of the app's own attrs (PageTopBar, ProportionLayout), so that obtainStyledAttributes
with R.styleable finds them. Usage: attr_ids.py <resources apk> <R.java>"""
import re, struct, subprocess, sys, zipfile

apk, r_java = sys.argv[1], open(sys.argv[2], encoding='utf-8').read()
wanted = {}
for styleable in ('PageTopBar', 'ProportionLayout'):
    for name in re.findall(r'int %s_(\w+) = ' % styleable, r_java):
        wanted[name] = int(re.search(r'int %s = (\d+);' % name, r_java).group(1))
dump = subprocess.run(['aapt', 'dump', 'resources', apk], capture_output=True, text=True, check=True).stdout
remap = {int(i, 16): wanted[n] for i, n in re.findall(r'spec resource (0x\w+) [\w.]+:attr/(\w+):', dump) if n in wanted}


def patch(data):
    data, pos = bytearray(data), 8
    while pos < len(data):
        kind, header, size = struct.unpack_from('<HHI', data, pos)
        if kind == 0x0180:
            for at in range(pos + header, pos + size, 4):
                rid = struct.unpack_from('<I', data, at)[0]
                struct.pack_into('<I', data, at, remap.get(rid, rid))
        pos += size
    return bytes(data)


with zipfile.ZipFile(apk) as z:
    entries = [(i, z.read(i)) for i in z.infolist()]
with zipfile.ZipFile(apk, 'w') as z:
    for info, data in entries:
        if info.filename.startswith('res/') and info.filename.endswith('.xml'):
            data = patch(data)
        z.writestr(info, data)
