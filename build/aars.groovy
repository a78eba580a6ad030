// Run by gmavenplus in generate-sources: puts each AAR's classes on the class path in place of the
// AAR, links the app's and the AARs' resources with aapt (R classes and resources.ap_), and writes
// the file through which Robolectric finds the manifest and resources.
def target = project.build.directory
def jarHandler = project.artifacts.find { it.type == 'jar' }.artifactHandler
def res = [], packages = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(target, "aars/${a.groupId}.${a.artifactId}")
    def jar = new File(dir, 'classes.jar')
    if (!jar.exists()) {
        ant.unzip(src: a.file, dest: dir)
        new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.each { lib ->
            ant.zip(destfile: jar, update: true) { zipfileset(src: lib) }
        }
        // aapt 10 knows no android:lStar, and reads ids only as items.
        new File(dir, 'res').listFiles()?.findAll { it.name.startsWith('values') }?.each { d ->
            d.listFiles().each { f ->
                f.text = f.text.replaceAll(/<attr name="android:lStar"\s*\/>/, '').replace('<id name=', '<item type="id" name=')
            }
        }
    }
    a.file = jar
    a.artifactHandler = jarHandler
    if (new File(dir, 'res').exists()) res << new File(dir, 'res')
    def rtxt = new File(dir, 'R.txt')
    if (rtxt.exists() && rtxt.length() > 0) {
        packages << (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
    }
}

def gen = new File(target, 'generated-sources/aapt-r')
def apk = new File(target, 'res/resources.ap_')
apk.parentFile.mkdirs()
gen.mkdirs()
def base = project.basedir
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id',
           '-M', "$base/src/main/AndroidManifest.xml", '-S', "$base/src/main/res"]
res.each { cmd += ['-S', it.path] }
cmd += ['--extra-packages', packages.unique().join(':'),
        '-I', '/usr/share/android-framework-res/framework-res.apk', '-J', gen.path, '-F', apk.path]
def p = cmd.execute()
def err = new StringBuffer()
p.consumeProcessErrorStream(err)
p.inputStream.text
if (p.waitFor() != 0) throw new RuntimeException("aapt failed: $err")
// The app's own R.java stays as written in src/main/java.
new File(gen, 'com/belvovel/chatvault/R.java').delete()
project.addCompileSourceRoot(gen.path)
project.addTestCompileSourceRoot("$base/stubs")

def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = """android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=${apk.path}
android_custom_package=com.belvovel.chatvault
"""
