create table oa_forum
(
id int identity not null,
pid int null,
unit int null,
name varchar(255) null,
no int null,
subject_id int null,
primary key (id)
)
