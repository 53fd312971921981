"""MainActivity members written ahead of the build: each pending/*.members fragment holds the members of one job that
use classes not in the build yet (the app/actions kind-switch classes form one dependency cycle with the map view,
the journal, the licences and the screens of other issues, so they can only enter the build together).

    python3 pending/splice.py [out]   writes MainActivity.java = the committed class + every fragment

A fragment's import lines are merged into the imports; "// @replace <text>" removes the committed member whose
declaration line contains <text>, so the fragment's fuller version takes its place. The rest is inserted before the
end of the region "Main screen, lifecycle and menus".
"""
import glob, os, re, sys

here = os.path.dirname(os.path.abspath(__file__))
src = os.path.join(here, '..', 'src', 'main', 'java', 'ru', 'lordevio', 'navigation', 'MainActivity.java')
out = sys.argv[1] if len(sys.argv) > 1 else src
lines = open(src).read().split('\n')
imports, bodies, replaced = [], [], []
for f in sorted(glob.glob(os.path.join(here, '*.members'))):
    text = open(f).read().split('\n')
    imports += [l for l in text if l.startswith('import ')]
    replaced += [m.group(1).strip() for m in (re.match(r'\s*// @replace (.*)', l) for l in text) if m]
    bodies.append('\n'.join(l for l in text if not l.startswith('import ') and '// @replace' not in l).strip('\n'))
for target in replaced:
    found = [i for i, l in enumerate(lines) if target in l and not l.strip().startswith(('//', '*'))]
    if not found:
        sys.exit('no member to replace: ' + target)
    start = end = found[0]
    while start > 0 and lines[start - 1].strip().startswith(('@', '*', '/**')):
        start -= 1
    depth, opened = 0, False
    while end < len(lines):
        depth += lines[end].count('{') - lines[end].count('}')
        opened = opened or '{' in lines[end]
        if (opened and depth == 0) or (not opened and lines[end].rstrip().endswith(';')):
            break
        end += 1
    del lines[start:end + 1]
have = set(l for l in lines if l.startswith('import '))
last = max(i for i, l in enumerate(lines) if l.startswith('import '))
lines[last + 1:last + 1] = sorted(set(imports) - have)
text = '\n'.join(lines)
cut = text.rindex('    // endregion')
text = text[:cut] + '\n\n'.join(bodies) + '\n\n' + text[cut:]
os.makedirs(os.path.dirname(os.path.abspath(out)), exist_ok=True)
open(out, 'w').write(text)
