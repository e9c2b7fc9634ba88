create table oa_menubar
(
id int identity not null,
unit int null,
bmid int null,
subjectid int null,
displayorder int null,
primary key (id)
)
