"""Writes each library's R class (its own R.txt names) with the values aapt gave the app."""
import os
import re
import sys

app_txt, out_dir, libs = sys.argv[1], sys.argv[2], sys.argv[3:]
values = {}
for line in open(app_txt):
    kind, rtype, name, value = line.rstrip('\n').split(' ', 3)
    values[(rtype, name)] = (kind, value)

packages = {}
for lib in libs:
    r_txt = os.path.join(lib, 'R.txt')
    manifest = os.path.join(lib, 'AndroidManifest.xml')
    if not os.path.exists(r_txt) or not os.path.getsize(r_txt) or not os.path.exists(manifest):
        continue
    package = re.search(r'package="([^"]+)"', open(manifest).read()).group(1)
    if package == 'com.norrino.CalTrackerApp':
        continue
    types = packages.setdefault(package, {})
    for line in open(r_txt):
        parts = line.split(' ', 3)
        if len(parts) < 3:
            continue
        key = (parts[1], parts[2].strip())
        if key in values:
            types.setdefault(parts[1], []).append(key[1])

for package, types in packages.items():
    src = ['package %s;' % package, '', 'public final class R {']
    for rtype, names in sorted(types.items()):
        src.append('  public static final class %s {' % rtype)
        for name in sorted(set(names)):
            kind, value = values[(rtype, name)]
            src.append('    public static %s %s = %s;' % (kind, name, value))
        src.append('  }')
    src.append('}')
    path = os.path.join(out_dir, *package.split('.'))
    os.makedirs(path, exist_ok=True)
    with open(os.path.join(path, 'R.java'), 'w') as f:
        f.write('\n'.join(src) + '\n')
