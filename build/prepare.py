#!/usr/bin/env python3
"""The Android part of the Maven build, run by exec-maven-plugin in generate-sources.

Maven puts no AAR on a class path, so this script unpacks each AAR that maven-dependency-plugin listed,
links the app's and the AARs' resources with Debian's aapt (v1, framework-res API 29) into the
resource package that Robolectric reads, writes R.java for the app and for each library package
(except the R classes kept in the tree), puts the AARs' classes on the class paths and tells
Robolectric where the manifest and the resources are.

Usage: prepare.py <build dir>
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.abspath(sys.argv[1])
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
MANIFEST = os.path.join(ROOT, 'src/main/AndroidManifest.xml')
RES = os.path.join(ROOT, 'src/main/res')
ASSETS = os.path.join(ROOT, 'src/main/assets')
APP_PACKAGE = 'com.alrera.draw'
# R classes the first commit holds itself: not generated again (their ids are pinned in res/values/public.xml).
IN_TREE = {'androidx.recyclerview', 'androidx.lifecycle.runtime', 'com.velvivel.motionloader'}


def listed(name):
    with open(os.path.join(OUT, name)) as f:
        return [p for p in f.read().strip().split(os.pathsep) if p]


def unpack(aar):
    folder = os.path.join(OUT, 'aar', os.path.basename(aar)[:-4])
    if not os.path.isdir(folder):
        with zipfile.ZipFile(aar) as z:
            z.extractall(folder + '.tmp')
        os.rename(folder + '.tmp', folder)
    return folder


def fix_resources(folders):
    """aapt v1 rejects some of what newer AARs hold: rewrite each res/ into res-fixed/ once."""
    macros, fractions = {}, set()
    for folder in folders:
        for values in _files(os.path.join(folder, 'res'), '.xml'):
            for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', _read(values)):
                macros[name] = value
            fractions.update(re.findall(r'<dimen name="([^"]+)">[\d.]+%</dimen>', _read(values)))
    for folder in folders:
        res, fixed = os.path.join(folder, 'res'), os.path.join(folder, 'res-fixed')
        if os.path.isdir(fixed) or not os.path.isdir(res):
            continue
        shutil.copytree(res, fixed + '.tmp')
        for path in _files(fixed + '.tmp', '.xml'):
            text = original = _read(path)
            text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text)
            text = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], text)
            text = re.sub(r'<id name=', '<item type="id" name=', text)
            text = text.replace('</id>', '</item>')
            text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', text)
            text = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r'<attr \1', text)
            text = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>', r'<item name="\1" type="fraction">\2</item>', text)
            text = re.sub(r'@dimen/([\w.]+)', lambda m: ('@fraction/' if m.group(1) in fractions else '@dimen/') + m.group(1), text)
            text = re.sub(r'<declare-styleable[^>]*>.*?</declare-styleable>', _unique_attrs, text, flags=re.S)
            text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
            text = text.replace('android:lStar=', 'app:lStar=')
            if '/values' not in path:
                text = text.replace('"@id/', '"@+id/')
            if text != original:
                with open(path, 'w') as f:
                    f.write(text)
        os.rename(fixed + '.tmp', fixed)


def _unique_attrs(styleable):
    seen = set()

    def once(attr):
        if attr.group(1) in seen:
            return ''
        seen.add(attr.group(1))
        return attr.group(0)
    return re.sub(r'\s*<attr name="(android:[^"]+)"\s*/>', once, styleable.group(0))


def _files(top, suffix):
    for d, _, names in os.walk(top):
        for n in names:
            if n.endswith(suffix):
                yield os.path.join(d, n)


def _read(path):
    with open(path, encoding='utf-8') as f:
        return f.read()


def newest(*tops):
    times = [os.path.getmtime(t) for t in tops if os.path.exists(t)]
    for top in tops:
        for d, _, names in os.walk(top):
            times.extend(os.path.getmtime(os.path.join(d, n)) for n in names)
    return max(times)


def link(folders, all_folders):
    apk = os.path.join(OUT, 'resources.ap_')
    gen = os.path.join(OUT, 'generated-sources', 'r')
    symbols = os.path.join(OUT, 'rtxt')
    if os.path.exists(apk) and os.path.getmtime(apk) > newest(MANIFEST, RES, ASSETS, __file__):
        return symbols
    os.makedirs(gen, exist_ok=True)
    os.makedirs(symbols, exist_ok=True)
    command = ['aapt', 'package', '-f', '-m', '-M', MANIFEST, '-I', FRAMEWORK, '-S', app_resources(folders)]
    for folder in folders:
        if os.path.isdir(os.path.join(folder, 'res-fixed')):
            command += ['-S', os.path.join(folder, 'res-fixed')]
    if os.path.isdir(ASSETS):
        command += ['-A', ASSETS]
    command += ['--auto-add-overlay', '--max-res-version', '30', '--output-text-symbols', symbols,
                '-J', gen, '-F', apk + '.tmp']
    subprocess.run(command, check=True)
    os.replace(apk + '.tmp', apk)
    write_library_r(all_folders, os.path.join(symbols, 'R.txt'), gen)
    return symbols


TYPE_PATTERN = re.compile(r'<(string-array|integer-array|[a-z]+)\b([^>]*?)\bname="([^"]+)"([^>]*)>')


def app_resources(folders):
    """src/main/res, with a type id pinned for every type that public.xml leaves free.

    public.xml pins attr to type 0x04 (the ids of the R classes in the tree), and aapt v1 insists that the
    first type it writes is attr: so no other type may take the ids below it.
    """
    copy = os.path.join(OUT, 'res-app')
    shutil.rmtree(copy, ignore_errors=True)
    shutil.copytree(RES, copy)
    public = os.path.join(copy, 'values', 'public.xml')
    text = _read(public)
    taken = {int(i[4:6], 16) for i in re.findall(r'id="(0x[0-9a-f]{8})"', text)}
    pinned = set(re.findall(r'<public type="(\w+)"', text))
    found = {}
    for top in [RES] + [os.path.join(f, 'res-fixed') for f in folders]:
        for sub in sorted(os.listdir(top)) if os.path.isdir(top) else []:
            kind = sub.split('-')[0]
            for name in sorted(os.listdir(os.path.join(top, sub))):
                if kind != 'values':
                    found.setdefault(kind, name.split('.')[0])
                    continue
                for tag, before, entry, after in TYPE_PATTERN.findall(_read(os.path.join(top, sub, name))):
                    typed = re.search(r'type="(\w+)"', before + after)
                    tag = typed.group(1) if tag == 'item' and typed else tag
                    tag = {'string-array': 'array', 'integer-array': 'array', 'declare-styleable': 'attr'}.get(tag, tag)
                    if tag not in ('item', 'public', 'enum', 'flag', 'declare', 'eat-comment', 'skip', 'resources'):
                        found.setdefault(tag, entry)
    free = (n for n in range(max(taken) + 1, 0xff) if n not in taken)
    pins = ['    <public type="%s" name="%s" id="0x7f%02x0000"/>' % (kind, found[kind], next(free))
            for kind in sorted(found) if kind not in pinned]
    with open(public, 'w') as f:
        f.write(text.replace('</resources>', '\n'.join(pins) + '\n</resources>'))
    return copy


def write_library_r(folders, app_symbols, gen):
    """Each library's R holds the symbols of its own R.txt, valued as the app's R.txt values them."""
    values = {}
    for line in _read(app_symbols).splitlines():
        kind, type_, name, value = line.split(' ', 3)
        values[(type_, name)] = (kind, value)
    packages = {}
    for folder in folders:
        r_txt = os.path.join(folder, 'R.txt')
        package = re.search(r'package="([^"]+)"', _read(os.path.join(folder, 'AndroidManifest.xml'))).group(1)
        if package in IN_TREE or package == APP_PACKAGE or not os.path.exists(r_txt):
            continue
        wanted = packages.setdefault(package, set())
        for line in _read(r_txt).splitlines():
            parts = line.split(' ', 3)
            if len(parts) == 4 and (parts[1], parts[2]) in values:
                wanted.add((parts[1], parts[2]))
    for package, wanted in packages.items():
        lines = ['package %s;' % package, '', 'public final class R {']
        for type_ in sorted({t for t, _ in wanted}):
            lines.append('    public static final class %s {' % type_)
            for t, name in sorted(wanted):
                if t == type_:
                    kind, value = values[(t, name)]
                    if kind == 'int':
                        lines.append('        public static final int %s = %s;' % (name, value))
                    else:
                        lines.append('        public static final int[] %s = %s;' % (name, value))
            lines.append('    }')
        lines.append('}')
        path = os.path.join(gen, package.replace('.', '/'), 'R.java')
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, 'w') as f:
            f.write('\n'.join(lines) + '\n')


def unpack_classes(folders, into):
    stamp = os.path.join(into, '.aar-classes')
    if os.path.exists(stamp):
        return
    os.makedirs(into, exist_ok=True)
    for folder in folders:
        jars = [os.path.join(folder, 'classes.jar')]
        libs = os.path.join(folder, 'libs')
        if os.path.isdir(libs):
            jars += [os.path.join(libs, n) for n in sorted(os.listdir(libs)) if n.endswith('.jar')]
        for jar in jars:
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(into, [n for n in z.namelist() if not n.startswith('META-INF/')])
    open(stamp, 'w').close()


def main():
    main_aars = [unpack(a) for a in listed('aars-main.txt')]
    support = [unpack(a) for a in listed('aars-main.txt') if '/com/android/support/' in a]
    test_aars = [f for f in map(unpack, listed('aars-test.txt')) if f not in main_aars]
    fix_resources(main_aars)
    link([f for f in main_aars if f not in support], main_aars)
    unpack_classes(main_aars, os.path.join(OUT, 'classes'))
    unpack_classes(test_aars, os.path.join(OUT, 'test-classes'))
    config = os.path.join(OUT, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n'
                % (MANIFEST, os.path.join(OUT, 'resources.ap_'), APP_PACKAGE))


if __name__ == '__main__':
    main()
