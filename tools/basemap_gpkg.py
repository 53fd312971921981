#!/usr/bin/env python3
"""Writes the asset world_land_full_v4.gpkg.gz, the base map that app.basemap.BaseMap opens:
a GeoPackage with two POLYGON layers (land_overview, land_detail) of coarse continent outlines
drawn from simple coordinates (lon, lat, WGS84). Prints the size and SHA-256 of the unzipped
file, which app.basemap.BaseMapFiles checks. Debian's aapt stores a .gz asset unzipped under its name
without .gz, so the file in src/main/assets is gzipped twice and named .gz.gz."""
import gzip, hashlib, os, sqlite3, struct, sys

LAND = {
    "Eurasia": [(-10, 36), (-9, 43), (-5, 48), (5, 53), (10, 58), (5, 62), (20, 70), (60, 70),
                (100, 77), (140, 72), (180, 68), (180, 62), (160, 60), (140, 54), (130, 42),
                (122, 30), (108, 20), (100, 8), (98, 16), (80, 8), (72, 20), (58, 25), (50, 30),
                (44, 12), (34, 28), (36, 36), (26, 40), (10, 44), (-10, 36)],
    "Africa": [(-17, 21), (-6, 36), (10, 37), (32, 31), (43, 12), (51, 11), (40, -15), (35, -25),
               (20, -35), (12, -18), (9, 4), (-8, 4), (-17, 21)],
    "North America": [(-168, 66), (-140, 70), (-95, 72), (-80, 63), (-60, 60), (-55, 47),
                      (-70, 41), (-81, 25), (-97, 26), (-87, 21), (-78, 8), (-92, 15),
                      (-105, 20), (-117, 32), (-125, 48), (-150, 60), (-168, 66)],
    "South America": [(-78, 8), (-60, 10), (-35, -6), (-40, -22), (-58, -38), (-68, -55),
                      (-75, -50), (-71, -18), (-81, -5), (-78, 8)],
    "Australia": [(114, -22), (130, -12), (142, -11), (153, -25), (150, -37), (140, -38),
                  (131, -31), (115, -35), (114, -22)],
}
DETAIL = dict(LAND, **{"Madagascar": [(44, -25), (49, -12), (50, -16), (47, -25), (44, -25)]})


def geometry(ring):
    # GeoPackage binary header (magic, version 0, flags 1 = little-endian, no envelope, srs 4326)
    # and a little-endian WKB polygon with one closed ring.
    wkb = struct.pack("<BII", 1, 3, 1) + struct.pack("<I", len(ring))
    wkb += b"".join(struct.pack("<dd", lon, lat) for lon, lat in ring)
    return b"GP\x00\x01" + struct.pack("<i", 4326) + wkb


def main(out):
    path = out[:-6]
    if os.path.exists(path):
        os.remove(path)
    db = sqlite3.connect(path)
    db.execute("PRAGMA application_id = 1196444487")  # 'GPKG'
    db.execute("PRAGMA user_version = 10200")
    db.execute("CREATE TABLE gpkg_spatial_ref_sys (srs_name TEXT NOT NULL, srs_id INTEGER PRIMARY KEY,"
               " organization TEXT NOT NULL, organization_coordsys_id INTEGER NOT NULL,"
               " definition TEXT NOT NULL, description TEXT)")
    db.execute("INSERT INTO gpkg_spatial_ref_sys VALUES ('WGS 84', 4326, 'EPSG', 4326, 'undefined', NULL)")
    db.execute("CREATE TABLE gpkg_contents (table_name TEXT PRIMARY KEY, data_type TEXT NOT NULL,"
               " identifier TEXT, srs_id INTEGER)")
    db.execute("CREATE TABLE gpkg_geometry_columns (table_name TEXT NOT NULL, column_name TEXT NOT NULL,"
               " geometry_type_name TEXT NOT NULL, srs_id INTEGER NOT NULL, z TINYINT NOT NULL,"
               " m TINYINT NOT NULL, PRIMARY KEY (table_name, column_name))")
    for table, shapes in (("land_overview", LAND), ("land_detail", DETAIL)):
        db.execute("CREATE TABLE %s (fid INTEGER PRIMARY KEY, name TEXT, geom BLOB)" % table)
        db.execute("INSERT INTO gpkg_contents VALUES (?, 'features', ?, 4326)", (table, table))
        db.execute("INSERT INTO gpkg_geometry_columns VALUES (?, 'geom', 'POLYGON', 4326, 0, 0)", (table,))
        for name, ring in shapes.items():
            db.execute("INSERT INTO %s (name, geom) VALUES (?, ?)" % table, (name, geometry(ring)))
    db.commit()
    db.execute("VACUUM")
    db.close()
    data = open(path, "rb").read()
    os.remove(path)
    with open(out, "wb") as f:
        f.write(gzip.compress(gzip.compress(data, mtime=0), mtime=0))
    print(len(data), hashlib.sha256(data).hexdigest())


if __name__ == "__main__":
    main(sys.argv[1] if len(sys.argv) > 1 else "src/main/assets/world_land_full_v4.gpkg.gz.gz")
