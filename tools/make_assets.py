#!/usr/bin/env python3
"""Writes the SQLite assets that MapProvider copies on the first start (src/main/assets/lib),
made from the tables and columns the code reads:

- Maps2GoDownloadList_40.sqlite.mp3: the map catalogue (db.AvailableMapsProvider and the newer
  maps.AvailableMapsProvider);
- <lang>/category_names.sqlite: the POI types of the maps in each language (PoiProvider);
- Maps2Go.sqlite: the registry of downloaded maps (db.DownloadedMapsDatabase), empty;
- LocalDBAttachM2Go.sqlite: the user's bookmarks and pins (db.LocalDataDatabase creates its
  tables), empty;
- renderer/renderer.zip: the tile renderer's files (RendererHelper), none needed.

Run it from the project root after changing the data: python3 tools/make_assets.py
"""
import os
import sqlite3
import struct
import zipfile

ASSETS = os.path.join(os.path.dirname(os.path.dirname(os.path.abspath(__file__))), "src", "main", "assets")
LANGS = ["en", "de", "fr", "es", "it"]


def new_db(path):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    if os.path.exists(path):
        os.remove(path)
    return sqlite3.connect(path)


def wkb_polygon(*points):
    """A multi polygon of one polygon (its outer ring), in WKB: (lat, lng) points, x = longitude."""
    ring = list(points) + [points[0]]
    return (struct.pack("<BII", 1, 6, 1) + struct.pack("<BII", 1, 3, 1) + struct.pack("<I", len(ring))
            + b"".join(struct.pack("<dd", lng, lat) for lat, lng in ring))


# map id, names (en, de, fr, es, it), country id, state id, category id, download size (bytes), articles,
# articles' download size (bytes), bounding box (min lat, min lng, max lat, max lng), shape or None (the box);
# Vienna is also the old catalogue's map (with its file), the others are only in the newer one
MAPS = [
    (1, ["Vienna", "Wien", "Vienne", "Viena", "Vienna"], 1, None, 1, 12500000, 120, 4200000,
     (48.1182, 16.1826, 48.3230, 16.5775), None),
    (2, ["Munich", "München", "Munich", "Múnich", "Monaco di Baviera"], 2, 1, 1, 14800000, 150, 5100000,
     (48.0616, 11.3608, 48.2482, 11.7229), None),
    (3, ["Bavarian Alps", "Bayerische Alpen", "Alpes bavaroises", "Alpes bávaros", "Alpi bavaresi"], 2, 1, 2,
     31000000, 60, 2000000, (47.2700, 10.2000, 47.9000, 13.1000),
     [(47.27, 10.2), (47.9, 10.2), (47.9, 13.1)]),
    (4, ["Berlin", "Berlin", "Berlin", "Berlín", "Berlino"], 2, 2, 1, 16300000, 180, 6000000,
     (52.3383, 13.0884, 52.6755, 13.7611), None),
]


def catalogue():
    """The map catalogue of both generations in one file (table and column names are the same where
    both read them): db.AvailableMapsProvider reads COUNTRY, state and R_FILE_NAME of its maps, the
    newer maps.AvailableMapsProvider the countries, states, sizes, shapes and boxes of its maps."""
    db = new_db(os.path.join(ASSETS, "lib", "Maps2GoDownloadList_40.sqlite.mp3"))
    names = ", ".join("name_%s VARCHAR" % l for l in LANGS[1:])
    db.execute("CREATE TABLE CONTINENTS (CONTINENT_ID INTEGER, DISPLAY_ORDER INTEGER, name_en VARCHAR, %s)" % names)
    db.execute("CREATE TABLE COUNTRIES (COUNTRY_ID INTEGER, ISO_CODE VARCHAR, ADDRESS_FORMAT VARCHAR, ADDRESS_POSITION INTEGER, "
               "continent1 INTEGER, continent2 INTEGER, name_en VARCHAR, %s)" % names)
    db.execute("CREATE TABLE STATES (STATE_ID_NUMERICAL INTEGER, COUNTRY_ID INTEGER, STATE_ID VARCHAR, name_en VARCHAR, %s)"
               % names)
    db.execute("CREATE TABLE categories (category_id INTEGER, name_en VARCHAR, %s, %s)"
               % (names, ", ".join("name_%s_singular VARCHAR" % l for l in LANGS)))
    db.execute("CREATE TABLE addressformat (COUNTRY VARCHAR, addressformat VARCHAR, addressposition INTEGER)")
    db.execute("CREATE TABLE MAPS (_id INTEGER, MAP_ID INTEGER, NAME_EN VARCHAR, %s, NAME_NORMALIZED_EN VARCHAR, %s, "
               "R_FILE_NAME VARCHAR, R_FILE_SIZE DOUBLE, R_VERSION INTEGER, MAP_DATE INTEGER, COUNTRY VARCHAR, state VARCHAR, "
               "STATE_ID INTEGER, category_id INTEGER, UPDATED_TO_MAP_ID INTEGER, %s, %s, %s, %s)"
               % (names, ", ".join("name_normalized_%s VARCHAR" % l for l in LANGS[1:]),
                  ", ".join("WIKI_ARTICLE_%s INTEGER" % l.upper() for l in LANGS),
                  ", ".join("WIKI_FILE_SIZE_%s DOUBLE" % l.upper() for l in LANGS),
                  ", ".join("DOWNLOAD_SIZE_%s INTEGER" % l.upper() for l in LANGS),
                  ", ".join("WIKI_DOWNLOAD_SIZE_%s INTEGER" % l.upper() for l in LANGS)))
    db.execute("CREATE TABLE MAPS_COUNTRIES (MAP_ID INTEGER, COUNTRY_ID INTEGER)")
    db.execute("CREATE TABLE SHAPES (MAP_ID INTEGER, SHAPE BLOB)")
    db.execute("CREATE TABLE BOUNDING_BOXES (MAP_ID INTEGER, MIN_LAT DOUBLE, MIN_LNG DOUBLE, MAX_LAT DOUBLE, MAX_LNG DOUBLE)")
    db.execute("CREATE TABLE MAP_COVERS_MAP (COVERED_MAP_ID INTEGER, COVERING_MAP_ID INTEGER)")
    db.execute("INSERT INTO CONTINENTS VALUES (1, 1, 'Europe', 'Europa', 'Europe', 'Europa', 'Europa')")
    db.execute("INSERT INTO COUNTRIES VALUES (1, 'AT', '(.+)\\s+(\\d+)', 2, 1, NULL, 'Austria', 'Österreich', 'Autriche', "
               "'Austria', 'Austria')")
    db.execute("INSERT INTO COUNTRIES VALUES (2, 'DE', '(.+)\\s+(\\d+)', 2, 1, NULL, 'Germany', 'Deutschland', 'Allemagne', "
               "'Alemania', 'Germania')")
    db.execute("INSERT INTO STATES VALUES (1, 2, 'BY', 'Bavaria', 'Bayern', 'Bavière', 'Baviera', 'Baviera')")
    db.execute("INSERT INTO STATES VALUES (2, 2, 'BE', 'Berlin', 'Berlin', 'Berlin', 'Berlín', 'Berlino')")
    db.execute("INSERT INTO categories VALUES (1, 'City maps', 'Stadtpläne', 'Plans de ville', 'Planos de ciudad', "
               "'Mappe della città', '', '', '', '', '')")
    db.execute("INSERT INTO categories VALUES (2, 'Region maps', 'Regionalkarten', 'Cartes régionales', 'Mapas regionales', "
               "'Mappe regionali', '', '', '', '', '')")
    db.execute("INSERT INTO addressformat VALUES ('1', '(.+)\\s+(\\d+)', 2)")
    for map_id, name, country, state, category, size, articles, wiki_size, box, shape in MAPS:
        old = map_id == 1
        db.execute("INSERT INTO MAPS VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 1388534400, ?, ?, ?, ?, NULL, "
                   "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                   [map_id, map_id] + name + [n.lower() for n in name] + ["vienna.ulmbin.zip" if old else None, size / 1e6,
                    40, str(country), {None: None, 1: "BY", 2: "BE"}[state], state, category]
                   + [articles] * 5 + [wiki_size / 1e6] * 5 + [size] * 5 + [wiki_size] * 5)
        db.execute("INSERT INTO MAPS_COUNTRIES VALUES (?, ?)", (map_id, country))
        db.execute("INSERT INTO BOUNDING_BOXES VALUES (?, ?, ?, ?, ?)", (map_id,) + box)
        min_lat, min_lng, max_lat, max_lng = box
        db.execute("INSERT INTO SHAPES VALUES (?, ?)", (map_id, wkb_polygon(
            *(shape or [(min_lat, min_lng), (max_lat, min_lng), (max_lat, max_lng), (min_lat, max_lng)]))))
    # map 9, an earlier Vienna map that the catalogue no longer offers, is now covered by map 1
    db.execute("INSERT INTO MAP_COVERS_MAP VALUES (9, 1)")
    db.commit()
    db.close()


CATEGORIES = [
    # obj_type_id, sort, cat1_id, cat1 names (en, de, fr, es, it), type names (en, de, fr, es, it);
    # type 0 lends its image to the types without one of their own
    (0, 0, 30, ["Other", "Sonstiges", "Autres", "Otros", "Altro"], ["Other", "Sonstiges", "Autres", "Otros", "Altro"]),
    (101, 1, 1, ["Sights", "Sehenswürdigkeiten", "Curiosités", "Lugares de interés", "Attrazioni"],
     ["Museum", "Museum", "Musée", "Museo", "Museo"]),
    (201, 2, 2, ["Food and drink", "Essen und Trinken", "Restauration", "Comida y bebida", "Cibo e bevande"],
     ["Restaurant", "Restaurant", "Restaurant", "Restaurante", "Ristorante"]),
    (1401, 3, 14, ["Accommodation", "Unterkunft", "Hébergement", "Alojamiento", "Alloggio"],
     ["Hotel", "Hotel", "Hôtel", "Hotel", "Albergo"]),
    # the road types (Const.ROAD_CATEGORY_IDS): streets found by name and house number
    (3101, 4, 31, ["Streets", "Straßen", "Rues", "Calles", "Strade"], ["Street", "Straße", "Rue", "Calle", "Strada"]),
]


def category_names():
    for i, lang in enumerate(LANGS):
        db = new_db(os.path.join(ASSETS, "lib", lang, "category_names.sqlite"))
        db.execute("CREATE TABLE ulm_obj_type (obj_type_id INTEGER, sort_order INTEGER, do_not_show_in_list INTEGER, "
                   "force_own_category INTEGER, cat1_id INTEGER, cat1_sort_order INTEGER, cat1 VARCHAR, cat1_plural VARCHAR, "
                   "cat1_do_not_show_in_list INTEGER, cat1_force_own_category INTEGER, cat2_id INTEGER, cat2_sort_order INTEGER, "
                   "cat2 VARCHAR, cat2_plural VARCHAR, cat2_do_not_show_in_list INTEGER, cat2_force_own_category INTEGER, "
                   "cat3 VARCHAR, cat3_plural VARCHAR)")
        for type_id, sort, cat1_id, cat1, type_name in CATEGORIES:
            db.execute("INSERT INTO ulm_obj_type VALUES (?, ?, 0, 0, ?, ?, ?, ?, 0, 0, ?, ?, ?, ?, 0, 0, ?, ?)",
                       (type_id, sort, cat1_id, sort, cat1[i], cat1[i], type_id, sort, type_name[i], type_name[i],
                        type_name[i], type_name[i]))
        db.commit()
        db.close()


def downloaded_maps():
    db = new_db(os.path.join(ASSETS, "lib", "Maps2Go.sqlite"))
    db.execute("CREATE TABLE MAPS (_id NUMERIC, MAP_ID INTEGER, MAP_NAME VARCHAR, FILE_NAME VARCHAR, DOWNLOAD_DATE DATETIME, "
               "VERSION INTEGER, ACTIVE INTEGER, LAST_LATITUDE DOUBLE, LAST_LONGITUDE DOUBLE, LAST_ZOOM DOUBLE, "
               "LAST_AZIMUTH DOUBLE, LAST_ELEVATION DOUBLE, COUNTRY VARCHAR, STATE VARCHAR, COUNTRY_NAME_LOCALIZED VARCHAR, "
               "STATE_NAME_LOCALIZED VARCHAR, MAP_NAME_LOCALIZED VARCHAR, COORD1_LATITUDE DOUBLE, COORD1_LONGITUDE DOUBLE, "
               "COORD2_LATITUDE DOUBLE, COORD2_LONGITUDE DOUBLE, MIN_ZOOM DOUBLE, MAX_ZOOM DOUBLE, MAP_DATE DATETIME)")
    db.commit()
    db.close()


def local_data():
    db = new_db(os.path.join(ASSETS, "lib", "LocalDBAttachM2Go.sqlite"))
    # an empty database file; creating and dropping a table writes its header
    db.execute("CREATE TABLE t (x)")
    db.execute("DROP TABLE t")
    db.commit()
    db.close()


def renderer():
    os.makedirs(os.path.join(ASSETS, "renderer"), exist_ok=True)
    zipfile.ZipFile(os.path.join(ASSETS, "renderer", "renderer.zip"), "w").close()


if __name__ == "__main__":
    catalogue()
    category_names()
    downloaded_maps()
    local_data()
    renderer()
