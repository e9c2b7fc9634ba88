create table edu_course_library
(
id varchar(50) not null,
courseid int null,
libraryid varchar(50) null,
primary key (id)
)
