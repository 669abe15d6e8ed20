// Run by gmavenplus-plugin in phase initialize (its mojo resolves the test scope, i.e. all dependencies).
//  1. class path: every AAR is unzipped to target/aar/<group path>/<artifactId>/<version>/, and its
//     artifact is re-pointed at the classes.jar there and marked "added to class path";
//     jars under an AAR's libs/ are added as extra artifacts of the same scope.
//  2. resources: each AAR's res/ is copied to target/aar-res with aapt1 compatibility rewrites,
//     then Debian's aapt 10 links app res + library res against framework-res.apk (API 29),
//     writing target/resources.ap_, the app's R.java and R.txt (all symbols with their final ids).
//  3. R.java for every library package is generated from that library's own R.txt with the final
//     ids (as AGP does), except for packages whose R.java is already in a source root; the app's
//     R.java from aapt is dropped too when the sources have one. target/generated-sources/aapt
//     becomes a compile source root.
//  4. target/generated-test-resources/robolectric/com/android/tools/test_config.properties tells
//     Robolectric where the resource apk, the manifest and the package are.
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.apache.maven.model.Resource
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.zip.ZipFile

def props = project.properties
def aaptExe = props.getProperty('aapt', 'aapt')
def frameworkRes = props.getProperty('framework.res', '/usr/share/android-framework-res/framework-res.apk')
def target = new File(project.build.directory)
def aarRoot = new File(target, 'aar')
def manifest = new File(project.basedir, 'src/main/AndroidManifest.xml')
def appRes = new File(project.basedir, 'src/main/res')
def appPkg = (manifest.getText('UTF-8') =~ /package="([^"]+)"/)[0][1]

// ---- 0. stand-ins of stubs/: the dpadrecyclerview library is built into the app, the server into the tests
def stubMain = new File(project.basedir, 'stubs/dpadrecyclerview/java')
if (stubMain.isDirectory()) project.addCompileSourceRoot(stubMain.path)
def stubTest = new File(project.basedir, 'stubs/server/java')
if (stubTest.isDirectory()) project.addTestCompileSourceRoot(stubTest.path)

// ---- 1. class path -------------------------------------------------------------------------
def onClassPath = new DefaultArtifactHandler('aar')
onClassPath.extension = 'aar'
onClassPath.language = 'java'
onClassPath.addedToClasspath = true

def artifacts = new LinkedHashSet(project.artifacts)     // all scopes: the mojo resolves test scope
def aars = []
artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(aarRoot, "${a.groupId.replace('.', '/')}/${a.artifactId}/${a.baseVersion}")
    def stamp = new File(dir, '.unpacked-from')
    if (!stamp.isFile() || stamp.text != "${a.file}:${a.file.length()}") {      // a.file is still the .aar here
        dir.deleteDir()
        new ZipFile(a.file).withCloseable { z ->
            z.entries().each { e ->
                def out = new File(dir, e.name)
                if (!out.canonicalPath.startsWith(dir.canonicalPath)) throw new IllegalStateException("bad entry ${e.name}")
                if (e.directory) { out.mkdirs() } else { out.parentFile.mkdirs(); out.withOutputStream { os -> os << z.getInputStream(e) } }
            }
        }
        stamp.text = "${a.file}:${a.file.length()}"
    }
    def classes = new File(dir, 'classes.jar')
    if (!classes.isFile()) throw new IllegalStateException("no classes.jar in ${a}")
    a.file = classes
    a.artifactHandler = onClassPath
    new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.sort()?.each { j ->
        def x = new DefaultArtifact(a.groupId, "${a.artifactId}-libs-${j.name - '.jar'}", a.version,
                a.scope, 'jar', null, onClassPath)
        x.file = j
        artifacts << x
    }
    aars << [artifact: a, dir: dir]
}
project.resolvedArtifacts = artifacts
log.info("AARs on the class path: ${aars.size()}")

// ---- 2. resources ----------------------------------------------------------------------------
// aapt 10 (Debian) predates AAPT2 syntax used by current AARs; these rewrites keep the meaning.
def sanitize = { File src, File dst ->
    def macros = [:]
    src.eachFileRecurse(groovy.io.FileType.FILES) { f ->
        if (f.name.endsWith('.xml') && f.parentFile.name.startsWith('values')) {
            (f.getText('UTF-8') =~ /(?s)<macro\s+name="([^"]+)"\s*>(.*?)<\/macro>/).each { macros[it[1]] = it[2].trim() }
        }
    }
    5.times { macros.keySet().each { k -> macros[k] = macros[k].replaceAll(/@macro\/([\w.]+)/) { all, n -> macros[n] ?: all } } }
    int rewritten = 0, dropped = 0
    src.eachFileRecurse(groovy.io.FileType.FILES) { f ->
        def rel = src.toPath().relativize(f.toPath())
        def folder = rel.getName(0).toString()
        def v = (folder =~ /-v(\d+)(?:-|$)/)
        def api30plus = v.find() && (v.group(1) as int) >= 30
        def out = dst.toPath().resolve(rel).toFile()
        out.parentFile.mkdirs()
        if (!f.name.endsWith('.xml')) { Files.copy(f.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING); return }
        def t = f.getText('UTF-8'), o = t
        if (folder.startsWith('values')) {
            t = t.replaceAll(/<id(\s+name="[^"]+")\s*\/>/, '<item type="id"$1/>')                       // <id name=""/>
            t = t.replaceAll(/(<attr\s+name="android:[^"]+")\s+format="[^"]*"/, '$1')                  // android: attr re-declared with format
            t = t.replaceAll(/<attr\s+format="[^"]*"\s+(name="android:[^"]+")/, '<attr $1')
            t = t.replaceAll(/\s*<attr\s+name="android:lStar"\s*\/>/, '')                               // API 31 attr in styleables
            t = t.replaceAll(/(?s)\s*<macro\s+name="[^"]+"\s*>.*?<\/macro>/, '')                         // <macro> (AAPT2 only)
            t = t.replaceAll(/<dimen\s+name="([^"]+)"\s*>\s*(-?[0-9.]+%p?)\s*<\/dimen>/,
                    '<item name="$1" type="dimen" format="fraction">$2</item>')                          // <dimen>30%</dimen>
        } else {
            t = t.replaceAll(/\s+android:lStar="[^"]*"/, '')
            t = t.replaceAll(/"@id\//, '"@+id/')                                                        // forward @id refs
        }
        if (api30plus) {                                                                                 // API 31+ system colors (dynamic color)
            t = t.replaceAll(/@android:color\/system_[a-z0-9_]+/) { dropped++; '#FF808080' }
        }
        if (!macros.isEmpty()) t = t.replaceAll(/@macro\/([\w.]+)/) { all, n -> macros[n] }
        if (t != o) rewritten++
        out.setText(t, 'UTF-8')
    }
    [rewritten, dropped]
}

def libResRoot = new File(target, 'aar-res')
libResRoot.deleteDir()
def resArgs = ['-S', appRes.path]
def symbols = [:]   // library package -> lines of its R.txt
aars.each { m ->
    def pkg = (new File(m.dir, 'AndroidManifest.xml').getText('UTF-8') =~ /package="([^"]+)"/)[0][1]
    def res = new File(m.dir, 'res')
    def rtxt = new File(m.dir, 'R.txt')
    if (rtxt.isFile() && rtxt.length() > 0 && pkg != appPkg) symbols.get(pkg, new LinkedHashSet()).addAll(rtxt.readLines())
    if (res.isDirectory() && res.list().length > 0) {
        def out = new File(libResRoot, "${m.artifact.groupId}/${m.artifact.artifactId}/res")
        def (rw, dr) = sanitize(res, out)
        if (rw || dr) log.info("aapt1 rewrites in ${m.artifact.artifactId}: ${rw} files rewritten (${dr} API 31 system colors replaced)")
        resArgs += ['-S', out.path]
    }
}

// ---- 2a. the given R ids pinned: public.xml for each given name that the app or a library defines --
// The given R.java files fix the ids the code was compiled against; aapt keeps them through <public>.
// A <public> needs a values definition, so the given ids are declared in values too.
def mergedRes = new File(target, 'app-res')
mergedRes.deleteDir()
appRes.eachFileRecurse(groovy.io.FileType.FILES) { f ->
    def out = mergedRes.toPath().resolve(appRes.toPath().relativize(f.toPath())).toFile()
    out.parentFile.mkdirs(); Files.copy(f.toPath(), out.toPath())
}
def defined = new HashSet()                      // "type name" with R field names ('.' -> '_')
def styleNames = [:]                             // R field name -> real style name
def addStyles = { File root ->
    root.eachFileRecurse(groovy.io.FileType.FILES) { f ->
        if (f.parentFile.name.startsWith('values') && f.name.endsWith('.xml'))
            (f.getText('UTF-8') =~ /<style\s+name="([^"]+)"/).each { styleNames[it[1].replace('.', '_')] = it[1] }
    }
}
mergedRes.eachFileRecurse(groovy.io.FileType.FILES) { f ->
    def folder = f.parentFile.name
    if (folder.startsWith('values')) {
        (f.getText('UTF-8') =~ /<([a-z-]+)\s([^>]*)>/).each { all, tag, attrs ->
            def attr = { String k -> def m = (attrs =~ /\b${k}="([^"]+)"/); m.find() ? m.group(1) : null }
            def name = attr('name'), type = tag == 'item' ? attr('type') : tag.endsWith('-array') ? 'array' : tag
            if (name && type && !name.startsWith('android:')) defined << "${type} ${name.replace('.', '_')}".toString()
        }
    } else {
        defined << "${folder.replaceAll(/-.*/, '')} ${f.name.replaceAll(/\..*/, '')}".toString()
    }
}
symbols.each { pkg, lines -> lines.each { l -> def p = l.split(' '); if (p.length >= 3) defined << "${p[1]} ${p[2]}".toString() } }
addStyles(libResRoot); addStyles(mergedRes)
def pins = new TreeMap(), ids = []
['com/tv/rophimm/R.java', 'androidx/recyclerview/R.java', 'androidx/lifecycle/runtime/R.java'].each { rel ->
    def given = project.compileSourceRoots.collect { new File(it, rel) }.find { it.isFile() }
    if (!given) return
    (given.getText('UTF-8') =~ /(?s)static final class (\w+) \{(.*?)\n\s*\}/).each { m ->
        if (m[1] == 'styleable') return
        (m[2] =~ /public static (?:final )?int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+)\s*;/).each { f ->
            long id = f[2].startsWith('0x') ? Long.parseLong(f[2].substring(2), 16) : Long.parseLong(f[2])
            if (m[1] == 'id') ids << f[1]
            if (m[1] == 'id' || defined.contains("${m[1]} ${f[1]}".toString()))
                pins[id] = "<public type=\"${m[1]}\" name=\"${m[1] == 'style' ? (styleNames[f[1]] ?: f[1]) : f[1]}\" id=\"0x${Long.toHexString(id)}\"/>"
        }
    }
}
new File(mergedRes, 'values/public.xml').setText('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n' +
        ids.collect { "    <item type=\"id\" name=\"${it}\"/>\n" }.join('') + pins.values().collect { "    ${it}\n" }.join('') + '</resources>\n', 'UTF-8')
log.info("given ids pinned: ${pins.size()}")
resArgs[1] = mergedRes.path

def genDir = new File(target, 'generated-sources/aapt')
genDir.deleteDir(); genDir.mkdirs()
def resApk = new File(target, 'resources.ap_')
def symDir = new File(target, 'aapt-symbols')
symDir.mkdirs()
def cmd = [aaptExe, 'package', '-f', '-m', '--auto-add-overlay',
           '-M', manifest.path, '-I', frameworkRes, '-J', genDir.path, '-F', resApk.path,
           '--output-text-symbols', symDir.path] + resArgs
def proc = cmd.execute()
def sout = new StringBuilder(), serr = new StringBuilder()
proc.waitForProcessOutput(sout, serr)
if (proc.exitValue() != 0) throw new IllegalStateException("aapt failed (${proc.exitValue()}):\n${serr}\n${sout}")
log.info("aapt: ${resApk} (${resApk.length()} bytes)")

// ---- 2b. library R classes from their R.txt ----------------------------------------------------
// R.txt lines: "int attr foo 0x7f040001", "int[] styleable Foo { 0x0101..., 0x7f04... }", "int styleable Foo_bar 1".
def finalIds = [:]
new File(symDir, 'R.txt').eachLine { l ->
    def m = (l =~ /^(int(?:\[\])?) (\w+) (\w+) (.*)$/)
    if (m.find()) finalIds["${m.group(2)} ${m.group(3)}"] = [m.group(1), m.group(4)]
}
def givenR = { String pkg -> project.compileSourceRoots.any { new File(it, pkg.replace('.', '/') + '/R.java').isFile() } }
int rClasses = 0, rFields = 0
symbols.each { pkg, lines ->
    if (givenR(pkg)) { log.info("R of ${pkg}: given in sources, not generated"); return }
    def byType = new TreeMap(), missing = []
    lines.each { l ->
        def p = l.split(' ', 4)
        if (p.length < 4) return
        def (kind, type, name) = [p[0], p[1], p[2]]
        def v = finalIds["${type} ${name}"]
        // Dropping <attr name="android:lStar"/> (API 31) from a styleable drops X_android_lStar, which
        // androidx.core code reads: alias it to the index of the library's own X_lStar attribute.
        if (v == null && type == 'styleable' && kind == 'int' && name.contains('_android_')) v = finalIds["styleable ${name.replace('_android_', '_')}"]
        if (v == null) { missing << "${type}.${name}"; return }
        def decl = v[0] == 'int[]' ? "public static final int[] ${name} = ${v[1]};" : "public static final int ${name} = ${v[1]};"
        byType.get(type, new TreeSet()) << decl
    }
    def sb = new StringBuilder("/* generated from the R.txt of the AAR(s) of package ${pkg}, ids from ${symDir}/R.txt */\n")
    sb << "package ${pkg};\n\npublic final class R {\n    private R() {}\n"
    byType.each { type, decls ->
        sb << "    public static final class ${type} {\n        private ${type}() {}\n"
        decls.each { sb << "        ${it}\n"; rFields++ }
        sb << "    }\n"
    }
    sb << "}\n"
    def f = new File(genDir, pkg.replace('.', '/') + '/R.java')
    f.parentFile.mkdirs(); f.setText(sb.toString(), 'UTF-8'); rClasses++
    if (missing) log.warn("R of ${pkg}: ${missing.size()} symbols of its R.txt are not in the table (stale transitive symbols?): ${missing.take(20)}")
}
log.info("library R classes: ${rClasses} generated from R.txt, ${rFields} fields")

// ---- 3. the app's R from aapt: dropped when the sources have one -------------------------------
genDir.eachFileRecurse(groovy.io.FileType.FILES) { f ->
    if (f.name != 'R.java') return
    def rel = genDir.toPath().relativize(f.toPath()).toString()
    if (project.compileSourceRoots.any { new File(it, rel).isFile() }) {
        Files.move(f.toPath(), new File(target, 'aapt-shadowed-' + rel.replace('/', '_')).toPath(), StandardCopyOption.REPLACE_EXISTING)
        log.info("aapt R not compiled (given in sources): ${rel}")
    }
}
project.addCompileSourceRoot(genDir.path)

// ---- 4. Robolectric: where the binary resources are ----------------------------------------
def tcDir = new File(target, 'generated-test-resources/robolectric')
def tc = new File(tcDir, 'com/android/tools/test_config.properties')
tc.parentFile.mkdirs()
tc.text = "android_resource_apk=${resApk.absolutePath}\n" +
          "android_merged_manifest=${manifest.absolutePath}\n" +
          "android_custom_package=${appPkg}\n"
def r = new Resource()
r.directory = tcDir.path
project.addTestResource(r)
