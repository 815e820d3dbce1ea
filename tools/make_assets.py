#!/usr/bin/env python3
"""Writes the SQLite assets that MapProvider copies on the first start (src/main/assets/lib),
made from the tables and columns the code reads:

- Maps2GoDownloadList_40.sqlite.mp3: the map catalogue (db.AvailableMapsProvider), one map;
- <lang>/category_names.sqlite: the POI types of the maps in each language (PoiProvider);
- Maps2Go.sqlite: the registry of downloaded maps (db.DownloadedMapsDatabase), empty;
- LocalDBAttachM2Go.sqlite: the user's bookmarks and pins (db.LocalDataDatabase creates its
  tables), empty;
- renderer/renderer.zip: the tile renderer's files (RendererHelper), none needed.

Run it from the project root after changing the data: python3 tools/make_assets.py
"""
import os
import sqlite3
import zipfile

ASSETS = os.path.join(os.path.dirname(os.path.dirname(os.path.abspath(__file__))), "src", "main", "assets")
LANGS = ["en", "de", "fr", "es", "it"]


def new_db(path):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    if os.path.exists(path):
        os.remove(path)
    return sqlite3.connect(path)


def catalogue():
    db = new_db(os.path.join(ASSETS, "lib", "Maps2GoDownloadList_40.sqlite.mp3"))
    names = ", ".join("name_%s VARCHAR" % l for l in LANGS[1:])
    db.execute("CREATE TABLE CONTINENTS (CONTINENT_ID VARCHAR, DISPLAY_ORDER INTEGER, name_en VARCHAR, %s)" % names)
    db.execute("CREATE TABLE COUNTRIES (country_id VARCHAR, ISO_CODE VARCHAR, continent1 VARCHAR, continent2 VARCHAR, "
               "name_en VARCHAR, %s)" % names)
    db.execute("CREATE TABLE states (state_id VARCHAR, name_en VARCHAR, %s)" % names)
    db.execute("CREATE TABLE categories (category_id INTEGER, name_en VARCHAR, %s, %s)"
               % (names, ", ".join("name_%s_singular VARCHAR" % l for l in LANGS)))
    db.execute("CREATE TABLE addressformat (COUNTRY VARCHAR, addressformat VARCHAR, addressposition INTEGER)")
    db.execute("CREATE TABLE MAPS (_id INTEGER, MAP_ID INTEGER, NAME_EN VARCHAR, %s, NAME_NORMALIZED_EN VARCHAR, %s, "
               "R_FILE_NAME VARCHAR, R_FILE_SIZE DOUBLE, R_VERSION INTEGER, MAP_DATE INTEGER, COUNTRY VARCHAR, state VARCHAR, "
               "category_id INTEGER, UPDATED_TO_MAP_ID INTEGER, %s, %s)"
               % (names, ", ".join("name_normalized_%s VARCHAR" % l for l in LANGS[1:]),
                  ", ".join("WIKI_ARTICLE_%s INTEGER" % l.upper() for l in LANGS),
                  ", ".join("WIKI_FILE_SIZE_%s DOUBLE" % l.upper() for l in LANGS)))
    db.execute("INSERT INTO CONTINENTS VALUES ('EU', 1, 'Europe', 'Europa', 'Europe', 'Europa', 'Europa')")
    db.execute("INSERT INTO COUNTRIES VALUES ('AT', 'AT', 'EU', NULL, 'Austria', 'Österreich', 'Autriche', 'Austria', 'Austria')")
    db.execute("INSERT INTO categories VALUES (1, 'City map', 'Stadtplan', 'Plan de ville', 'Plano de ciudad', 'Mappa della città', "
               "'', '', '', '', '')")
    db.execute("INSERT INTO addressformat VALUES ('AT', '(.+)\\s+(\\d+)', 2)")
    db.execute("INSERT INTO MAPS VALUES (1, 1, 'Vienna', 'Wien', 'Vienne', 'Viena', 'Vienna', 'vienna', 'wien', 'vienne', 'viena', "
               "'vienna', 'vienna.ulmbin.zip', 12.5, 40, 1388534400, 'AT', NULL, 1, NULL, 120, 110, 90, 80, 70, 4.2, 3.9, 3.1, 2.8, 2.5)")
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
