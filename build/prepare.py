#!/usr/bin/env python3
"""Unpacks the AARs that Maven copied to target/aars/<scope>/, puts their classes where javac and
surefire read them, makes R and the resource APK with aapt, and writes Robolectric's
test_config.properties. Usage: prepare.py <project dir>"""
import io, os, re, subprocess, sys, zipfile

base = os.path.abspath(sys.argv[1])
target = os.path.join(base, 'target')
manifest = os.path.join(base, 'src/main/AndroidManifest.xml')
res, assets = os.path.join(base, 'src/main/res'), os.path.join(base, 'src/main/assets')
apk = os.path.join(target, 'resources.ap_')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'

res_dirs, packages = [], []
aars = os.path.join(target, 'aars')
for scope in sorted(os.listdir(aars)) if os.path.isdir(aars) else []:
    classes = os.path.join(target, 'test-classes' if scope == 'test' else 'classes')
    for name in sorted(os.listdir(os.path.join(aars, scope))):
        out = os.path.join(target, 'aar', name[:-4])
        with zipfile.ZipFile(os.path.join(aars, scope, name)) as aar:
            aar.extractall(out)
        jar = os.path.join(out, 'classes.jar')
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes, [n for n in z.namelist() if not n.startswith('META-INF')])
        if os.path.isdir(os.path.join(out, 'res')) and os.listdir(os.path.join(out, 'res')):
            res_dirs.append(os.path.join(out, 'res'))
            with open(os.path.join(out, 'AndroidManifest.xml'), encoding='utf-8') as f:
                packages.append(re.search(r'package="([^"]+)"', f.read()).group(1))

inputs = [manifest, os.path.join(base, 'pom.xml')]
for top in (res, assets):
    for d, _, files in os.walk(top):
        inputs += [os.path.join(d, f) for f in files]
if not os.path.exists(apk) or max(os.path.getmtime(p) for p in inputs) > os.path.getmtime(apk):
    gen = os.path.join(target, 'generated-sources/r')
    os.makedirs(gen, exist_ok=True)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest, '-I', FRAMEWORK, '-S', res]
    for d in res_dirs:
        cmd += ['-S', d]
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    cmd += ['--extra-packages', ':'.join(packages), '-J', gen, '-F', apk]
    subprocess.run(cmd, check=True)

config = os.path.join(target, 'test-classes/com/android/tools')
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, 'test_config.properties'), 'w') as f:
    f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.mobile.mother\n'
            % (manifest, apk))
